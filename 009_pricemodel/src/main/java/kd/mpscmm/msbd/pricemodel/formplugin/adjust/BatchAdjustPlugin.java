/*
 * Runs a batch price-adjust dialog opened from a parent price bill: it reads currency, tax mode,
 * creation time, org and the selected entry rows from the parent view, and lets the user pick a
 * field, a change mode and a value. When the data is bound, the tax rates valid at the parent's
 * creation time are cached in the page cache, and the tax rate lookup later reads them back to
 * limit its list. Amount edits are checked against each target row's current value, which is
 * passed in through the form's custom parameters. On OK, the choices are packed into a
 * PriceBatchAdjustInfo and returned to the parent.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.PriceAdjustModelEnum;

public class BatchAdjustPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Holds the same page cache key that afterBindData and beforeF7Select use as a literal.
     */
    public static final String TAXRATE_FILTER = "taxrate_filter";

    public void registerListener(final EventObject e) {
        super.registerListener(e);
        // Only the "basedata" lookup field is hooked; beforeF7Select narrows it only when the item
        // class type is the tax rate type.
        BasedataEdit taxrateid = (BasedataEdit) this.getView().getControl("basedata");
        if (taxrateid != null) {
            taxrateid.addBeforeF7SelectListener(this);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The dialog is always opened from a parent view, so the parent is dereferenced without a
        // null check.
        IDataModel parentModel = this.getView().getParentView().getModel();
        this.getModel().setValue("currency", parentModel.getValue("currency"));
        Boolean istax = (Boolean) parentModel.getValue("istax");
        this.setBatchChangeField(istax);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Date bizTime = (Date) this.getView().getParentView().getModel().getValue("createtime");
        // A list of tax rate ids is joined with "_" and stored as a JSON string. For example, ids
        // 101 and 202 become "101_202", and the cache holds it in quotes. If no rate qualifies,
        // nothing is cached, and the lookup then shows an empty list.
        List<String> taxratelist = this.getTaxRateFilter(bizTime);
        if (taxratelist.size() > 0) {
            this.getPageCache().put("taxrate_filter", SerializationUtils.toJsonString(String.join("_", taxratelist)));
        }

    }

    /**
     * Fills the field combo with six options. Only the first depends on the tax mode: the
     * tax-inclusive price key when istax is true, otherwise the plain price key. That same first
     * key is then selected as the default.
     */
    private void setBatchChangeField(Boolean istax) {
        ComboEdit batchchangefield = (ComboEdit) this.getControl("batchchangefield");
        List<ComboItem> items = new ArrayList(8);
        // A null istax is treated like false and gives the plain price option.
        if (istax != null && istax) {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("含税单价", "BatchAdjustPlugin_6", "scmc-plat-formplugin", new Object[0])), "adjpriceandtax"));
        } else {
            items.add(new ComboItem(new LocaleString(ResManager.loadKDString("单价", "BatchAdjustPlugin_7", "scmc-plat-formplugin", new Object[0])), "adjprice"));
        }

        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("税率", "BatchAdjustPlugin_8", "scmc-plat-formplugin", new Object[0])), "adjtaxrateid"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("最低限价", "BatchAdjustPlugin_9", "scmc-plat-formplugin", new Object[0])), "adjpricefloor"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("最高限价", "BatchAdjustPlugin_10", "scmc-plat-formplugin", new Object[0])), "adjpriceceiling"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("价格生效日期", "BatchAdjustPlugin_11", "scmc-plat-formplugin", new Object[0])), "adjpriceeffectdate"));
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("价格失效日期", "BatchAdjustPlugin_12", "scmc-plat-formplugin", new Object[0])), "adjpriceexpirydate"));
        batchchangefield.setComboItems(items);
        if (istax != null && istax) {
            this.getModel().setValue("batchchangefield", "adjpriceandtax");
        } else {
            this.getModel().setValue("batchchangefield", "adjprice");
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent e) {
        String key = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            case "basedata":
                // For any other item class type, the lookup opens without this id filter.
                if ("bd_taxrate".equals(this.getModel().getValue("itemclasstype"))) {
                    String taxrate_filter = this.getPageCache().get("taxrate_filter");
                    // the cached value is a JSON string, strip its surrounding quotes
                    if (taxrate_filter != null) {
                        // Removes the first and last characters, which are the JSON quotes added
                        // when the value was cached.
                        taxrate_filter = taxrate_filter.substring(1, taxrate_filter.length() - 1);
                    }
                    if (StringUtils.isNotEmpty(taxrate_filter)) {
                        String[] taxrateIds = taxrate_filter.split("_");
                        List<Long> taxrateIdList = new ArrayList<>(taxrateIds.length);

                        // Empty pieces, such as one produced by a doubled "_", are skipped so that
                        // Long.valueOf only gets non-empty text.
                        for (String id : taxrateIds) {
                            if (id != null && !"".equals(id)) {
                                taxrateIdList.add(Long.valueOf(id));
                            }
                        }

                        QFilter filter = new QFilter("id", "in", taxrateIdList);
                        showParameter.getListFilterParameter().setFilter(filter);
                    } else {
                        // "1=-1" is never true, so the tax rate list opens empty when no valid
                        // rates were cached.
                        QFilter filter = QFilter.of("1=-1", new Object[0]);
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                }
                break;
            default:
        }

    }

    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        IDataModel model = this.getModel();
        String key = e.getProperty().getName();
        switch (key) {
            case "radiogroup":
                EntryGrid entryGrid = (EntryGrid) this.getView().getParentView().getControl("priceentryentity");
                int[] rows = entryGrid.getSelectRows();
                // "1" means all rows of the parent entry and "2" means only the selected rows.
                String radiogroup = (String) e.getChangeSet()[0].getNewValue();
                // Choosing "2" while no parent row is selected switches the scope back to "1".
                if (rows.length == 0 && "2".equals(radiogroup)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需要批量调整的行。", "BatchAdjustPlugin_1", "scmc-plat-formplugin", new Object[0]));
                    this.getModel().setValue("radiogroup", "1");
                }
                break;
            case "price":
            case "uppercent":
            case "downpercent":
                String changemode = (String) this.getModel().getValue("changemode");
                // A cleared value needs no limit check, so a null new value ends handling here.
                if (e.getChangeSet()[0].getNewValue() == null) {
                    return;
                } else if (StringUtils.isEmpty(changemode)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择调整方式。", "BatchAdjustPlugin_4", "scmc-plat-formplugin", new Object[0]));
                    model.setValue(key, (Object) null);
                    return;
                } else {
                    this.numberLimitsCheck();
                    break;
                }
            // Switching the mode clears all three amount fields, so a value entered for one mode
            // is not carried into another.
            case "changemode":
                model.setValue("price", (Object) null);
                model.setValue("uppercent", (Object) null);
                model.setValue("downpercent", (Object) null);
                break;
            case "batchchangefield":
                // Between beginInit and endInit these resets do not raise change events, so
                // changemode and the amounts are not cleared again. updateView then redraws the
                // form with the new values.
                model.beginInit();
                model.setValue("changemode", "up");
                model.setValue("price", (Object) null);
                model.setValue("uppercent", (Object) null);
                model.setValue("downpercent", (Object) null);
                model.setValue("date", (Object) null);
                model.setValue("basedata", (Object) null);
                model.endInit();
                this.getView().updateView();
        }

    }

    /**
     * Checks the entered amount against the current value of every target row, warns with the
     * 1-based row numbers that would break a limit, and clears the offending input.
     */
    private void numberLimitsCheck() {
        IDataModel model = this.getModel();
        IDataModel parentModel = this.getView().getParentView().getModel();
        // The custom parameters are keyed by row index as a string, and each value is a JSON map
        // from field key to that row's current value.
        Map<String, Object> map = this.getView().getFormShowParameter().getCustomParams();
        String scope = (String) model.getValue("radiogroup");
        String changeMode = (String) model.getValue("changemode");
        BigDecimal adjPrice = (BigDecimal) this.getModel().getValue("price");
        BigDecimal uppercent = (BigDecimal) this.getModel().getValue("uppercent");
        BigDecimal downpercent = (BigDecimal) this.getModel().getValue("downpercent");
        int count = parentModel.getEntryRowCount("priceentryentity");
        EntryGrid entryGrid = (EntryGrid) this.getView().getParentView().getControl("priceentryentity");
        int[] rows = entryGrid.getSelectRows();
        // Scope "1" replaces the selected rows with every row index from 0 to count-1.
        if ("1".equals(scope)) {
            rows = new int[count];

            for (int i = 0; i < count; ++i) {
                rows[i] = i;
            }
        }

        // Sizes the map for the 0.75 load factor. For 6 rows this gives 6/0.75+1 = 9, so it needs
        // no rehash.
        Map<Integer, BigDecimal> priceMap = new HashMap((int) ((double) rows.length / 0.75D) + 1);
        // The chosen batch field decides which value in each row's JSON map is checked.
        String filed = (String) this.getModel().getValue("batchchangefield");

        for (int i = 0; i < rows.length; ++i) {
            priceMap.put(rows[i], this.getValue(map.get(String.valueOf(rows[i])), filed));
        }

        List<String> errorMsgList = new ArrayList(8);
        String limitMsg = "";
        // Only UP, DOWN, UPPERCENT and DOWNPERCENT are checked; other modes, such as EQUALS, pass
        // with no check.
        switch (PriceAdjustModelEnum.valueOf(changeMode.toUpperCase())) {
            case UP:
                Iterator<Map.Entry<Integer, BigDecimal>> upIterator = priceMap.entrySet().iterator();

                while (upIterator.hasNext()) {
                    Map.Entry<Integer, BigDecimal> entry = upIterator.next();
                    BigDecimal price = entry.getValue();
                    // Once more than 1500 row numbers are collected, "..." is added and the scan
                    // stops, which keeps the message short.
                    if (errorMsgList.size() > 1500) {
                        errorMsgList.add("...");
                        break;
                    }

                    // For example, a row value of 9999999999990 plus an adjustment of 10 gives
                    // 10000000000000. That is above the limit, so the row is reported.
                    if (price != null && adjPrice != null && price.add(adjPrice).compareTo(new BigDecimal(9999999999999L)) > 0) {
                        errorMsgList.add(String.valueOf(entry.getKey().intValue() + 1));
                    }
                }

                if (errorMsgList.size() > 0) {
                    limitMsg = String.format(ResManager.loadKDString("调整单第%s行计算后结果超过数值上限【9999999999999】，请检查。", "BatchAdjustPlugin_2", "scmc-plat-formplugin", new Object[0]), errorMsgList.toString());
                    this.getView().showTipNotification(limitMsg);
                    model.setValue("price", (Object) null);
                }
                break;
            case DOWN:
                Iterator<Map.Entry<Integer, BigDecimal>> downIterator = priceMap.entrySet().iterator();

                while (downIterator.hasNext()) {
                    Map.Entry<Integer, BigDecimal> entry = downIterator.next();
                    BigDecimal price = entry.getValue();
                    if (errorMsgList.size() > 1500) {
                        errorMsgList.add("...");
                        break;
                    }

                    // A result of zero also counts. For example, a row value of 5 minus an
                    // adjustment of 5 gives 0, which is reported.
                    if (price != null && adjPrice != null && price.subtract(adjPrice).compareTo(BigDecimal.ZERO) <= 0) {
                        errorMsgList.add(String.valueOf(entry.getKey().intValue() + 1));
                    }
                }

                if (errorMsgList.size() > 0) {
                    limitMsg = String.format(ResManager.loadKDString("调整单第%s行计算后结果小于等于【0】，请检查。", "BatchAdjustPlugin_3", "scmc-plat-formplugin", new Object[0]), errorMsgList.toString());
                    this.getView().showTipNotification(limitMsg);
                    model.setValue("price", (Object) null);
                }
                break;
            case UPPERCENT:
                Iterator<Map.Entry<Integer, BigDecimal>> upPercentIterator = priceMap.entrySet().iterator();

                while (upPercentIterator.hasNext()) {
                    Map.Entry<Integer, BigDecimal> entry = upPercentIterator.next();
                    BigDecimal price = entry.getValue();
                    if (errorMsgList.size() > 1500) {
                        errorMsgList.add("...");
                        break;
                    }

                    // For example, a row value of 100 with uppercent 20 gives 100 × (1 + 20/100) =
                    // 120. Only results above the limit are reported.
                    if (price != null && uppercent != null && price.multiply(BigDecimal.ONE.add(uppercent.divide(new BigDecimal(100)))).compareTo(new BigDecimal(9999999999999L)) > 0) {
                        errorMsgList.add(String.valueOf(entry.getKey().intValue() + 1));
                    }
                }

                if (errorMsgList.size() > 0) {
                    limitMsg = String.format(ResManager.loadKDString("调整单第%s行计算后结果超过数值上限【9999999999999】，请检查。", "BatchAdjustPlugin_2", "scmc-plat-formplugin", new Object[0]), errorMsgList.toString());
                    this.getView().showTipNotification(limitMsg);
                    model.setValue("uppercent", (Object) null);
                }
                break;
            case DOWNPERCENT:
                // A 100 percent decrease is cleared without a message, and no per-row check runs
                // for this mode.
                if (downpercent != null && downpercent.compareTo(new BigDecimal(100)) == 0) {
                    model.setValue("downpercent", (Object) null);
                }
        }

    }

    /**
     * Parses one row's JSON map and returns the value for the field. Integer values, which JSON
     * parsing gives for whole numbers, are widened to BigDecimal; other values are cast as they
     * are.
     */
    private BigDecimal getValue(Object o, String field) {
        Map valueMap = (Map) SerializationUtils.fromJsonString(o.toString(), Map.class);
        return valueMap.get(field) instanceof Integer ? new BigDecimal(((Integer) valueMap.get(field)).intValue()) : (BigDecimal) valueMap.get(field);
    }

    public void initialize() {
        Button btn = (Button) this.getView().getControl("btnok");
        btn.addClickListener(this);
    }

    public void click(EventObject evt) {
        Button btn = (Button) evt.getSource();
        if (btn.getKey().equalsIgnoreCase("btnok")) {
            // All dialog values are read at the moment OK is clicked, so edits cleared by
            // propertyChanged are seen as null here.
            String scope = (String) this.getModel().getValue("radiogroup");
            String field = (String) this.getModel().getValue("batchchangefield");
            String changemode = (String) this.getModel().getValue("changemode");
            BigDecimal price = (BigDecimal) this.getModel().getValue("price");
            BigDecimal uppercent = (BigDecimal) this.getModel().getValue("uppercent");
            BigDecimal downpercent = (BigDecimal) this.getModel().getValue("downpercent");
            Date date = (Date) this.getModel().getValue("date");
            DynamicObject basedata = (DynamicObject) this.getModel().getValue("basedata");
            if (StringUtils.isEmpty(field)) {
                this.getView().showTipNotification(ResManager.loadKDString("批改字段不能为空。", "BatchAdjustPlugin_13", "scmc-plat-formplugin", new Object[0]));
            } else if ((price == null || price.compareTo(BigDecimal.ZERO) == 0) && (uppercent == null || uppercent.compareTo(BigDecimal.ZERO) == 0) && (downpercent == null || downpercent.compareTo(BigDecimal.ZERO) == 0) && date == null && basedata == null) {
                this.getView().showTipNotification(ResManager.loadKDString("调整值不能为空。", "BatchAdjustPlugin_5", "scmc-plat-formplugin", new Object[0]));
            } else {
                PriceBatchAdjustInfo adjustInFo = new PriceBatchAdjustInfo();
                adjustInFo.setField(field);
                adjustInFo.setChangeMode(changemode);
                adjustInFo.setDateValue(date);
                if (basedata != null && "bd_taxrate".equals(this.getModel().getValue("itemclasstype"))) {
                    // The lookup value is reloaded in full from the cache by its primary key
                    // before it is handed on.
                    basedata = BusinessDataServiceHelper.loadSingleFromCache(basedata.getPkValue(), "bd_taxrate");
                    adjustInFo.setBaseDataValue(basedata);
                }

                // UP, EQUALS and DOWN carry the absolute amount, while the two percent modes carry
                // their percentage in the same price value slot.
                switch (PriceAdjustModelEnum.valueOf(changemode.toUpperCase())) {
                    case UP:
                    case EQUALS:
                    case DOWN:
                        adjustInFo.setPriceValue(price);
                        break;
                    case UPPERCENT:
                        adjustInFo.setPriceValue(uppercent);
                        break;
                    case DOWNPERCENT:
                        adjustInFo.setPriceValue(downpercent);
                }

                Map<String, Object> returnMap = new HashMap(16);
                // The numeric scope is turned into "ALL" or "SELECTED" for the parent.
                returnMap.put("radiogroup", "1".equals(scope) ? "ALL" : "SELECTED");
                returnMap.put("batchadjustinfo", adjustInFo);
                // The parent gets the data first, and only then is the dialog closed.
                this.getView().returnDataToParent(returnMap);
                this.getView().close();
            }
        }
    }


    /**
     * Selects the enabled tax rates that are in force at the given time: active on or before it,
     * and either expiring after it or with no expiry date. When the parent has an org, the org's
     * base data filter is added too.
     */
    private List<String> getTaxRateFilter(Date createtime) {
        DynamicObject org = (DynamicObject) this.getView().getParentView().getModel().getValue("org");
        QFilter q1 = new QFilter("activedate", "<=", createtime);
        QFilter q2 = new QFilter("expdate", ">", createtime);
        QFilter q3 = q2.or(QFilter.isNull("expdate"));
        q1.and(q3).and(new QFilter("enable", "=", "1"));
        if (org != null) {
            QFilter baseDataOrgFilter = BaseDataServiceHelper.getBaseDataFilter("bd_taxrate", (Long) org.getPkValue());
            q1.and(baseDataOrgFilter);
        }

        // Only the id field is loaded, since only the primary keys are collected into the returned
        // list.
        Map<Object, DynamicObject> bdTaxrate = BusinessDataServiceHelper.loadFromCache("bd_taxrate", "id", new QFilter[]{q1});
        List<String> taxratelist = new ArrayList(bdTaxrate.size());
        Iterator<Map.Entry<Object, DynamicObject>> iterator = bdTaxrate.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Object, DynamicObject> next = iterator.next();
            Object pkValue = next.getValue().getPkValue();
            taxratelist.add(pkValue.toString());
        }

        return taxratelist;
    }


}
