/*
 * Drives a dialog that configures a workbench card, which counts or sums the records of one chosen
 * bill form. afterCreateNewData hides the sum-only fields. In edit mode it replays a saved JSON
 * config into the model, calling customPropChanged directly so the combos that depend on the form
 * are rebuilt. Picking a form opens a modal selector, and its result flows through closedCallBack
 * and the FORMNUM change into entityChanged, which fills the filter scheme combo from
 * getSchemeList, and into loadSumFields. The page cache shares the scheme id-to-name map
 * ("shemas") and the count/sum choice (DATA_TYPE) between event handlers. The finish button
 * validates the fields, returns a map of strings to the parent and closes the view.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterScheme;
import kd.bos.entity.filter.FilterSchemeL;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 配置单据首页卡片
 */
public class WorkBenchBillStatsConfigPlugin extends AbstractFormPlugin {

    /**
     * Named marker for the form id parameter; getSchemeList uses it three times, once for each
     * "FFORMID=?" placeholder in its union query.
     */
    public final static String FFORMID = ":FFORMID";
    public final static String SCALE = "scale";
    public final static String CARDTITLE = "cardtitle";
    public final static String FORMNAME = "formname";
    public final static String NUMCOLOR = "numcolor";
    public final static String FILTERSCHEMA = "filterschema";
    public final static String APPNUM = "appnum";
    public final static String FORMNUM = "formnum";
    public final static String RADIOGROUPFIELD = "radiogroupfield";
    public final static String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    public final static String DATA_TYPE = "dataType";
    public final static String NUMTITLE = "numtitle";
    public final static String MENUID = "menuid";
    public final static String COUNT = "count";
    public final static String UNIT = "unit";

    public final static String BTN_PRE = "btn_pre";
    public final static String BTN_FINISH = "btn_finish";
    public final static String COMBO_SUMFIELD = "cbo_sumfield";
    /**
     * When the "source" custom param equals this value, the card title is hidden, not validated
     * and not returned, and an edit also echoes back the "index" param.
     */
    public final static String SOURCE_BILLSTATSLIST = "billstatslist";

    /**
     * 打开选择表单页面后的回调id。
     */
    private static final String COLSECALLBACK_ID_SELBILLFORM = "SelectBillForm";

    /**
     * Used only by openBillListPage to log a failed app metadata lookup.
     */
    private static Log logger = LogFactory.getLog(WorkBenchBillStatsConfigPlugin.class);


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // FORMNAME is registered for clicks so that clicking the form name field opens the bill
        // selector instead of being edited directly.
        this.addClickListeners(new String[]{BTN_PRE, BTN_FINISH, FORMNAME});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // The sum field, scale and unit only matter for the "sum" data type; the RADIOGROUPFIELD
        // handler shows them again when the radio is set to anything other than "1".
        getView().setVisible(false, COMBO_SUMFIELD);
        getView().setVisible(false, SCALE);
        getView().setVisible(false, UNIT);

        String source = getSourceFromFSP();
        if (SOURCE_BILLSTATSLIST.equals(source)) {
            getView().setVisible(false, CARDTITLE);
        }

        // Only the string "true" switches on edit mode; any other value, including a Boolean true,
        // is treated as a new card.
        boolean isEditAgain = "true".equals(getView().getFormShowParameter().getCustomParam("edit"));
        if (isEditAgain) {
            String configJson = (String) getView().getFormShowParameter().getCustomParam("configJson");
            if (StringUtils.isNotEmpty(configJson)) {
                // The JSON is read as a string-to-string map with the same keys that setReturnData
                // writes, e.g. entityid, filterschema, cardtitle, datatype, sumfield.
                Map<String, String> configMap = (Map<String, String>) SerializationUtils.fromJsonString(configJson, Map.class);
                String entityid = configMap.get("entityid");

                FormConfig fc = FormMetadataCache.getFormConfig(entityid);
                String formname = fc.getCaption().getLocaleValue();

                String filterschema = configMap.get("filterschema");

                String cardtitle = configMap.get("cardtitle");

                String datatype = configMap.get("datatype");

                String sumfield = configMap.get("sumfield");
                String numtitle = configMap.get("numtitle");
                String numcolor = configMap.get("numcolor");
                String scale = configMap.get("scale");
                String menuid = configMap.get("menuid");
                String appnum = configMap.get("appnum");
                String unit = configMap.get("unit");
                getModel().setValue(APPNUM, appnum);
                getModel().setValue(FORMNUM, entityid);

                // A saved scheme is restored only when it is non-empty, its record still exists
                // and the current user may use it; otherwise the filter scheme field stays empty.
                if (StringUtils.isNotEmpty(filterschema) && CardUtils.isHaveSchemeRecord(filterschema) && OpenPageUtils.isHaveSchemeAuth(filterschema, RequestContext.get().getCurrUserId())) {
                    getModel().setValue(FILTERSCHEMA, filterschema);
                }

                // The form change is replayed by hand so entityChanged, updatePreview and
                // loadSumFields run for the restored form. entityChanged resets CARDTITLE and
                // NUMTITLE, which is why the form name, card title and number title are set after
                // this call.
                customPropChanged(FORMNUM, entityid);

                getModel().setValue(FORMNAME, formname);
                getModel().setValue(MENUID, menuid);
                if (StringUtils.isNotEmpty(unit)) {
                    getModel().setValue(UNIT, unit);
                }
                // The saved card title is in map entry-string form such as "[zh_CN=Orders]" (see
                // setReturnData). When CardUtils cannot parse it into a LocaleString, the raw text
                // is used.
                LocaleString lsCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardtitle);
                if (lsCardTitle != null) {
                    getModel().setValue(CARDTITLE, lsCardTitle.getLocaleValue());
                } else {
                    getModel().setValue(CARDTITLE, cardtitle);
                }


                // "count" selects radio "1" and "sum" selects radio "2". Only the sum branch
                // replays the change, which shows the sum fields, puts "sum" in the page cache and
                // reloads the sum field items. Any other value leaves the radio untouched, and
                // setReturnData then falls back to count.
                if ("count".equals(datatype)) {
                    getModel().setValue(RADIOGROUPFIELD, "1");
                } else if ("sum".equals(datatype)) {
                    getModel().setValue(RADIOGROUPFIELD, "2");
                    customPropChanged(RADIOGROUPFIELD, "2");
                }


                // Set after the radio branch so that, for a sum card, the combo items from
                // loadSumFields already exist when the saved field key is applied.
                getModel().setValue(COMBO_SUMFIELD, sumfield);
                LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numtitle);
                // Like the card title, the number title may be stored either as plain text or in
                // entry-string form.
                if (lsNumTitle == null) {
                    getModel().setValue(NUMTITLE, numtitle);
                } else {
                    getModel().setValue(NUMTITLE, lsNumTitle);
                }
                getModel().setValue(NUMCOLOR, numcolor);

                // The preview is refreshed once the number title and color are both restored;
                // scale is applied last.
                updatePreview();
                getModel().setValue(SCALE, scale);


            }
        }


    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        // Stays null when the event source is not a Control, so none of the branches below run.
        String key = null;

        Object source = e.getSource();

        // 使用click方法，判断事件源
        if (source instanceof Control) {

            Control c = (Control) source;
            key = c.getKey();

        }

        // 判断按钮的key,处理相应逻辑
        if (BTN_FINISH.equals(key)) {
            setReturnData();
        } else if (FORMNAME.equals(key)) {
            // Opens the bill selector form modally; its result comes back through closedCallBack
            // under COLSECALLBACK_ID_SELBILLFORM.
            FormShowParameter fsp = new FormShowParameter();
            fsp.getOpenStyle().setShowType(ShowType.Modal);

            fsp.setCloseCallBack(new CloseCallBack(this, COLSECALLBACK_ID_SELBILLFORM));
            fsp.setFormId("msbd_card_billselect");
            getView().showForm(fsp);

        } else if (BTN_PRE.equals(key)) {
            FormShowParameter fsp = getView().getFormShowParameter();
            Object obj = fsp.getCustomParam("source");
            // Going back from a single-card flow tells the parent "event_rtn_addcard" = "2" before
            // closing. From the stats list source the dialog simply closes.
            if (!"billstatslist".equals(obj)) {
                Map<String, Object> returnMap = new HashMap<>();
                returnMap.put("event_rtn_addcard", "2");
                getView().returnDataToParent(returnMap);
            }

            getView().close();
        }
    }

    /**
     * 从FormShowParameter参数中，获取source参数。
     */
    private String getSourceFromFSP() {
        FormShowParameter fsp = getView().getFormShowParameter();
        // Returns null when no "source" param was given; callers compare with the constant on the
        // left, so null simply counts as "not the list".
        String source = (String) fsp.getCustomParam("source");
        return source;
    }

    /**
     * 验证配置参数，必填数据是否填写。
     *
     * @return boolean true-数据填写完整校验通过。false-数据填写不完整，校验不通过。
     */
    private boolean validateConfig() {
        // Each failing check sets msg and returns false, and the finally block then shows that one
        // message. Checks run in the order form, number title, card title, so only the first
        // missing item is reported.
        String msg = "";
        try {
            // 单据界面
            boolean emptyForm = StringUtils.isEmpty((String) getModel().getValue("formnum"));
            if (emptyForm) {
                msg = ResManager.loadKDString("请选择“单据界面”。", "WorkBenchBillStatsConfigPlugin_0", MPSCMM_MSBD_WORKBENCH, new Object[0]);
                return false;
            }

            // 统计名称
            boolean emptyNumTitle = getModel().getValue("numtitle") == null || StringUtils.isEmpty(((OrmLocaleValue) getModel().getValue("numtitle")).getLocaleValue());
            if (emptyNumTitle) {
                msg = ResManager.loadKDString("请填写“统计名称”。", "WorkBenchBillStatsConfigPlugin_1", MPSCMM_MSBD_WORKBENCH, new Object[0]);
                return false;
            }

            // 卡片标题
            boolean emptyCardTitleFromSingleBill = !SOURCE_BILLSTATSLIST.equals(getSourceFromFSP()) && (getModel().getValue("cardtitle") == null || StringUtils.isEmpty(((OrmLocaleValue) getModel().getValue("cardtitle")).getLocaleValue()));
            if (emptyCardTitleFromSingleBill) {
                msg = ResManager.loadKDString("请填写“卡片标题”。", "WorkBenchBillStatsConfigPlugin_2", MPSCMM_MSBD_WORKBENCH, new Object[0]);
                return false;
            }

            return true;
        } finally {
            if (StringUtils.isNotEmpty(msg)) {
                getView().showTipNotification(msg);
            }
        }
    }

    /**
     * Builds the string map that the parent stores, using the same keys that afterCreateNewData
     * reads back when the card is edited again.
     */
    private void setReturnData() {
        Map<String, Object> returnMap = new HashMap<>();

        String source = getSourceFromFSP();
        if (!SOURCE_BILLSTATSLIST.equals(source)) {
            // cardType is added before validation, but nothing is returned to the parent if
            // validation fails, because the method returns early.
            returnMap.put("cardType", "msbd_card_billstats");
        }

        // 数据有效性校验
        boolean isValid = validateConfig();
        if (!isValid) {
            return;
        }

        // 必填参数
        String formNum = (String) getModel().getValue("formnum");
        String appNum = (String) getModel().getValue("appnum");
        Object filterSchema = getModel().getValue("filterschema");
        // An empty string, not null, is returned when no filter scheme is chosen.
        String strFilterschema = "";
        if (filterSchema != null) {
            strFilterschema = filterSchema.toString();
        }

        String cardtitle = null;
        if (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
            //cardtitle
            cardtitle = ((OrmLocaleValue) getModel().getValue("cardtitle")).entrySet().toString();
        }

        //numtitle
        String numtitle = ((OrmLocaleValue) getModel().getValue("numtitle")).entrySet().toString();

        //numcolor
        String numcolor = getModel().getValue("numcolor").toString();

        // A missing scale is sent as "0".
        String scale = Optional.ofNullable(getModel().getValue(SCALE)).map(s -> s.toString()).orElse("0");


        String menuId = (String) getModel().getValue("menuid");
        String unit = (String) getModel().getValue("unit");

        returnMap.put("appnum", appNum);
        returnMap.put("unit", unit);
        returnMap.put("entityid", formNum);
        returnMap.put("filterschema", strFilterschema);
        if (!SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
            returnMap.put("cardtitle", cardtitle);
        }
        returnMap.put("numtitle", numtitle);
        returnMap.put("numcolor", numcolor);
        returnMap.put("scale", scale);
        returnMap.put("menuid", menuId);
        // DATA_TYPE is written only by the RADIOGROUPFIELD handler. If the user never touches the
        // radio, the cache is empty and the card is saved as COUNT.
        String dataType = getPageCache().get(DATA_TYPE);

        if (StringUtils.isEmpty(dataType)) {
            dataType = COUNT;
        }

        // A sum card needs a sum field. Without one, a tip is shown for 2500 ms and the method
        // returns without closing, so the user can pick a field and press finish again.
        if (dataType.equals("sum")) {
            String sumField = (String) getModel().getValue(COMBO_SUMFIELD);
            if (StringUtils.isEmpty(sumField)) {
                getView().showTipNotification(ResManager.loadKDString("请选择“合计列”。", "WorkBenchBillStatsConfigPlugin_3", MPSCMM_MSBD_WORKBENCH, new Object[0]), 2500);
                return;
            }
            returnMap.put("sumfield", sumField);
        }
        returnMap.put("datatype", dataType);


        // The edit flag is echoed back. For the stats list source the "index" custom param is
        // passed back unchanged as well.
        if ("true".equals(getView().getFormShowParameter().getCustomParam("edit"))) {
            returnMap.put("edit", "true");
            if (SOURCE_BILLSTATSLIST.equals(getSourceFromFSP())) {
                String index = (String) getView().getFormShowParameter().getCustomParam("index");
                returnMap.put("index", index);
            }
        }

        getView().returnDataToParent(returnMap);
        getView().close();

    }

    /**
     * 打开动态表单界面后的回调方法。
     * 主要用以接受页内参选择单据界面后的返回参数。
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        if (COLSECALLBACK_ID_SELBILLFORM.equals(actionId)) {
            // Return data is null when the selector closes without a choice, and the model is then
            // left as it was.
            Map<String, String> retData = (Map<String, String>) e.getReturnData();
            if (retData == null) {
                return;
            }
            String appNum = retData.get("cache_sel_appNum");
            String formNum = retData.get("cache_sel_formnum");
            String menuId = retData.get("cache_sel_menuid");

            getModel().setValue("appnum", appNum);
            // The caption is taken from the selected form's metadata in the current locale, not
            // from the selector's return data.
            String formName = FormMetadataCache.getFormConfig(formNum).getCaption().getLocaleValue();
            // formname must be set before formnum, because the FORMNUM change runs entityChanged,
            // which reads FORMNAME to build the default card title.
            getModel().setValue("formname", formName);
            getModel().setValue("formnum", formNum);
            getModel().setValue("menuid", menuId);

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read, so the new value is taken from the first
        // changed row.
        Object newValue = e.getChangeSet()[0].getNewValue();
        customPropChanged(name, newValue);
    }

    /**
     * Shared dispatcher for real model change events and for the changes replayed from
     * afterCreateNewData. Each case refreshes whatever depends on the changed field.
     */
    private void customPropChanged(String name, Object newValue) {
        switch (name) {
            case FORMNUM:
                entityChanged((String) newValue);
                updatePreview();
                loadSumFields();
                break;
            case "showentityname":
                // The new value must be a Boolean; it toggles the "entityname" control.
                getView().setVisible((Boolean) newValue, "entityname");
                updatePreview();
                break;
            case FILTERSCHEMA:
                if (newValue == null) {
                    return;
                }
                // "new_schema" is the extra item that entityChanged appends. Choosing it opens the
                // chosen form's list page so a scheme can be created there, then closes this
                // dialog; nothing happens if no form has been picked.
                if (newValue.equals("new_schema")) {
                    if (getModel().getValue(FORMNUM) == null) {
                        return;
                    }
                    String formNum = (String) getModel().getValue(FORMNUM);
                    String appNum = (String) getModel().getValue(APPNUM);
                    String menuid = (String) getModel().getValue("menuid");
                    openBillListPage(appNum, formNum, menuid);
                    getView().close();
                } else {
                    Map<String, String> schemaMap = null;
                    // Looks up the selected scheme's name in the id-to-name JSON cached by
                    // entityChanged and uses it as the number title. For example, choosing the
                    // scheme whose id maps to "Open orders" sets NUMTITLE to "Open orders".
                    String shemaStr = getPageCache().get("shemas");
                    schemaMap = (Map<String, String>) SerializationUtils.fromJsonString(shemaStr, Map.class);
                    getModel().setValue(NUMTITLE, schemaMap.get(newValue));
                    updatePreview();
                }
                break;
            case NUMTITLE:
            case NUMCOLOR:
                updatePreview();

                break;
            case RADIOGROUPFIELD:
                // Only "1" means count; every other value, null included, switches to sum, shows
                // the sum-only fields and records "sum" in the page cache.
                if ("1".equals(newValue)) {
                    getPageCache().put(DATA_TYPE, COUNT);
                    getView().setVisible(false, COMBO_SUMFIELD);
                    getView().setVisible(false, SCALE);
                    getView().setVisible(false, UNIT);
                } else {
                    getView().setVisible(true, COMBO_SUMFIELD);
                    getView().setVisible(true, SCALE);
                    getView().setVisible(true, UNIT);
                    getPageCache().put(DATA_TYPE, "sum");
                    // With no form chosen, the sum field list is left as is; it is loaded later
                    // when FORMNUM changes.
                    if (getModel().getValue("formnum") == null) {
                        return;
                    }
                    loadSumFields();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns null when no form is selected, which makes loadSumFields skip its work.
     */
    private String getEntityNum() {
        String formNum = (String) getModel().getValue(FORMNUM);
        if (StringUtils.isEmpty(formNum)) {
            return null;
        }

        return getEntityNum(formNum);
    }

    private String getEntityNum(String formNum) {
        // Uses the form config's entity type id. When that id is empty or the literal "empty", the
        // form number itself is used as the entity number.
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        if (StringUtils.isEmpty(entityNumber) || "empty".equals(entityNumber)) {
            entityNumber = formNum;
        }
        return entityNumber;
    }

    /**
     * Fills the sum field combo with every decimal field of a bill entity, covering the header,
     * entries and sub-entries. For a non-bill entity, or when no form is chosen, the combo keeps
     * its current items.
     */
    private void loadSumFields() {
        String entityNumber = getEntityNum();
        if (entityNumber == null) {
            return;
        }
        MainEntityType met = EntityMetadataCache.getDataEntityType(entityNumber);
        if (!(met instanceof BillEntityType)) {
            return;
        }

        ComboEdit cboSumField = (ComboEdit) this.getControl(COMBO_SUMFIELD);
        List<ComboItem> cboSumItems = new ArrayList<>();
        Map<String, EntityType> entityTypeHashMap = met.getAllEntities();
        for (EntityType entityType : entityTypeHashMap.values()) {

            String entityName = null;
            // Entities with an empty alias are skipped entirely, so none of their fields are
            // offered.
            if (StringUtils.isEmpty(entityType.getAlias())) {
                continue;
            }
            // The item value gets a path prefix. A sub-entry gives "entry.subentry" and an entry
            // gives its own name, while header fields have no prefix. For example, field "qty" in
            // entry "billentry" becomes "billentry.qty" and a header "amount" stays "amount".
            if (entityType instanceof SubEntryType) {
                entityName = entityType.getParent().getName() + "." + entityType.getName();
            } else if (entityType instanceof EntryType) {
                entityName = entityType.getName();
            }

            DataEntityPropertyCollection properties = entityType.getProperties();
            for (IDataEntityProperty item : properties) {
                // The entry row "seq" field is excluded, as are non-decimal fields, "masterid" and
                // any field whose alias is empty.
                if (entityType instanceof EntryType && "seq".equals(item.getName())) {
                    continue;
                }

                if (!(item instanceof DecimalProp)) {
                    continue;
                }

                String name = item.getName();
                if (name.equals("masterid")) {
                    continue;
                }

                String dbFieldName = item.getAlias();
                if (StringUtils.isEmpty(dbFieldName)) {
                    continue;
                }

                if (StringUtils.isNotEmpty(entityName)) {
                    name = entityName + "." + name;
                }

                // The caption joins the parent, entry and field display names with "_", so an
                // entry field reads like "Details_Quantity".
                String displayName = null;
                if (entityType instanceof SubEntryType) {
                    displayName = entityType.getParent().getDisplayName() + "_" + entityType.getDisplayName().getLocaleValue() + "_" + item.getDisplayName().getLocaleValue();
                } else if (entityType instanceof EntryType) {
                    displayName = entityType.getDisplayName().getLocaleValue() + "_" + item.getDisplayName().getLocaleValue();
                } else {
                    displayName = item.getDisplayName().getLocaleValue();
                }
                LocaleString lstTitle = new LocaleString();
                // The caption is stored only under the current language.
                lstTitle.setItem(Lang.get().toString(), displayName);

                ComboItem cboItem = new ComboItem(lstTitle, name);
                cboSumItems.add(cboItem);
            }
        }

        // Replaces all existing items, so fields from a previously chosen form do not remain.
        cboSumField.setComboItems(cboSumItems);

    }

    /**
     * Refreshes the preview. A non-empty color is applied as the font color "fc" of control
     * "labelap1", and label "labfilter" shows the number title or a default caption when the title
     * is empty.
     */
    private void updatePreview() {
        String numtitle = null;
        String numcolor = null;
        if (getModel().getValue(NUMTITLE) != null) {
            numtitle = getModel().getValue(NUMTITLE).toString();
        }

        if (getModel().getValue(NUMCOLOR) != null) {
            numcolor = getModel().getValue(NUMCOLOR).toString();
        }
        if (!StringUtils.isEmpty(numcolor)) {
            Map<String, Object> ctrl = new HashMap<>();
            ctrl.put("fc", numcolor);
            getView().updateControlMetadata("labelap1", ctrl);
        }

        Label labSchmemaName = (Label) this.getControl("labfilter");
        if (!StringUtils.isEmpty(numtitle)) {
            labSchmemaName.setText(numtitle);
        } else {
            labSchmemaName.setText(ResManager.loadKDString("过滤方案", "WorkBenchBillStatsConfigPlugin_4", MPSCMM_MSBD_WORKBENCH, new Object[0]));
        }
    }

    private void entityChanged(String formNum) {
        ComboEdit filterSchema = (ComboEdit) this.getControl(FILTERSCHEMA);
        List<ComboItem> items = new ArrayList<ComboItem>(10);
        // Clearing the form also clears the scheme items, both titles, the preview label text and
        // the sum field items, then stops.
        if (StringUtils.isEmpty(formNum)) {
            filterSchema.setComboItems(items);
            getModel().setValue(NUMTITLE, null);
            getModel().setValue(CARDTITLE, null);

            Label labSchmemaName = (Label) this.getControl("labfilter");
            labSchmemaName.setText(ResManager.loadKDString("显示名称", "WorkBenchBillStatsConfigPlugin_5", MPSCMM_MSBD_WORKBENCH, new Object[0]));

            ComboEdit cboSumField = (ComboEdit) this.getControl(COMBO_SUMFIELD);
            cboSumField.setComboItems(new ArrayList<>());
            return;
        }

        String formName = (String) getModel().getValue(FORMNAME);
        String langName = RequestContext.get().getLang().name();
        // The default card title is built in entry-string form from the current form name. For
        // language zh_CN and name "Orders" the string is "[zh_CN=Orders]", which CardUtils parses
        // into a LocaleString.
        String cardTitleMapEntryStr = '[' + langName + '=' + formName + ']';
        LocaleString localeStrCardTitle = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
        getModel().setValue(CARDTITLE, localeStrCardTitle);

        // Schemes keep the query order, newest first, and the "new_schema" item is always appended
        // last. The id-to-name map is cached as JSON under "shemas" for the FILTERSCHEMA handler.
        List<FilterScheme> schemas = getSchemeList(formNum);
        String local = RequestContext.get().getLang().name();
        Map<String, String> schemaMap = new HashMap<>(schemas.size());
        for (int i = 0; i < schemas.size(); i++) {
            FilterScheme schema = schemas.get(i);
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(local, schema.getSchemeName()));
            item.setValue(schema.getId());
            items.add(item);
            schemaMap.put(schema.getId(), schema.getSchemeName());
        }

        ComboItem item = new ComboItem();
        item.setCaption(new LocaleString(local, ResManager.loadKDString("新建方案", "WorkBenchBillStatsConfigPlugin_6", MPSCMM_MSBD_WORKBENCH, new Object[0])));
        item.setValue("new_schema");
        items.add(item);

        filterSchema.setComboItems(items);
        getPageCache().put("shemas", SerializationUtils.toJsonString(schemaMap));

    }


    private void openBillListPage(String appNum, String entityNumber, String menuId) {
        AppInfo appInfo = null;
        try {
            // If the app metadata cannot be read, the error is logged and shown, and no page
            // opens. The FILTERSCHEMA caller still closes the dialog afterwards.
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception e) {
            logger.error(e);
            getView().showErrorNotification(ResManager.loadKDString("应用{0}获取不到运行期信息，可能应用未启用或不可见！", "WorkBenchBillStatsConfigPlugin_7", MPSCMM_MSBD_WORKBENCH, new Object[]{appNum}));
            return;
        }
        // Arguments for OpenPageUtils.openApp: the current view, the app's localized name, the app
        // home form number, the target form to list, and a list-style show parameter.
        Map<String, Object> map = new HashMap<>();
        map.put("view", getView());
        map.put("appname", appInfo.getName().getLocaleValue());
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        map.put("parametertype", "ListShowParameter");
        OpenPageUtils.openApp(appNum, menuId, map, getView());
    }


    public List<FilterScheme> getSchemeList(String formId) {
        // The user id is parsed as a long, so a non-numeric id throws NumberFormatException before
        // any query runs.
        String userId = RequestContext.get().getUserId();
        // The placeholders are "?" markers, so this array must follow their order in the SQL:
        // form, form, user, form, user. Adding or reordering a branch means reordering these
        // entries.
        SqlParameter[] params = new SqlParameter[]{
                new SqlParameter(FFORMID, Types.VARCHAR, formId),
                new SqlParameter(FFORMID, Types.VARCHAR, formId),
                new SqlParameter(":FUSERID", Types.BIGINT, Long.parseLong(userId)),
                new SqlParameter(FFORMID, Types.VARCHAR, formId),
                new SqlParameter(":FBASEDATAID", Types.BIGINT, Long.parseLong(userId))
        };
        // Three UNION ALL branches gather the form's fixed schemes, the current user's own
        // schemes, and schemes shared with that user. The LEFT JOIN to the _L table yields one row
        // per locale, and the ORDER BY on FCREATETIME sorts the whole union newest first. The
        // reader depends on the 1-19 column order.
        String sql ="SELECT" +
                " T1.FSCHEMEID," +
                "T1.FFORMID," +
                "T1.FSCHEMENAME," +
                "T1.FUSERID," +
                "T1.FISDEFAULT," +
                "T1.FSCHEME," +
                "T1.FISSHARE," +
                "T1.FNEXTENTRYSCHEME," +
                "T1.FSEQ," +
                "T1.FENTRYENTITY," +
                "T1.FISFIXED," +
                "T2.FLOCALEID," +
                "T2.FNAME," +
                "T2.FDESCRIPTION," +
                "T2.FID," +
                "T2.FPKID," +
                "T2.FSCHEMEID," +
                "T1.FCREATETIME," +
                "T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1" +
                " LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID" +
                " WHERE T1.FFORMID=? AND T1.FISFIXED='1'" +
                " UNION ALL" +
                " SELECT" +
                " T1.FSCHEMEID," +
                "T1.FFORMID," +
                "T1.FSCHEMENAME," +
                "T1.FUSERID," +
                "T1.FISDEFAULT," +
                "T1.FSCHEME," +
                "T1.FISSHARE," +
                "T1.FNEXTENTRYSCHEME," +
                "T1.FSEQ," +
                "T1.FENTRYENTITY," +
                "T1.FISFIXED," +
                "T2.FLOCALEID," +
                "T2.FNAME," +
                "T2.FDESCRIPTION," +
                "T2.FID," +
                "T2.FPKID," +
                "T2.FSCHEMEID," +
                "T1.FCREATETIME," +
                "T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1" +
                " LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID" +
                " WHERE T1.FFORMID=? AND T1.FUSERID=?" +
                " UNION ALL" +
                " SELECT" +
                " T1.FSCHEMEID," +
                "T1.FFORMID," +
                "T1.FSCHEMENAME," +
                "T1.FUSERID," +
                "T1.FISDEFAULT," +
                "T1.FSCHEME," +
                "T1.FISSHARE," +
                "T1.FNEXTENTRYSCHEME," +
                "T1.FSEQ," +
                "T1.FENTRYENTITY," +
                "T1.FISFIXED," +
                "T2.FLOCALEID," +
                "T2.FNAME," +
                "T2.FDESCRIPTION," +
                "T2.FID," +
                "T2.FPKID," +
                "T2.FSCHEMEID," +
                "T1.FCREATETIME," +
                "T1.FMODIFYTIME " +
                " FROM T_BAS_FILTERSCHEME T1" +
                " LEFT JOIN T_BAS_FILTERSCHEME_L T2 ON T1.FSCHEMEID = T2.FID " +
                " LEFT JOIN T_BAS_SHAREFILTERSCHEME T3 ON T1.FSCHEMEID = T3.FSCHEMEID" +
                " LEFT JOIN T_BAS_SCHEMESHAREUSERS T4 ON T3.FID = T4.FID" +
                " WHERE T1.FFORMID=? AND  T4.FBASEDATAID =? " +
                " ORDER BY FCREATETIME DESC";
        return getSchemeList(params, sql);
    }

    /**
     * Folds the rows into one FilterScheme per scheme id, keeping the first-seen order. For
     * example, scheme S returned with zh_CN and en_US rows becomes a single FilterScheme with two
     * locale entries. A scheme matched by two branches also appears once, and its repeated locale
     * rows overwrite the same locale key.
     */
    private List<FilterScheme> getSchemeList(final SqlParameter[] params, final String sql) {
        try {
            return (List<FilterScheme>) DB.query(DBRoute.basedata, sql, params, rs -> {
                List<FilterScheme> list = new ArrayList<>();

                //用于存储方案ID与方案对象之间的关系
                Map<String, FilterScheme> map = new HashMap<>();
                try {
                    while (rs.next()) {

                        //当前遍历方案代表的解析后类
                        if (map.containsKey(rs.getString(1))) {
                            FilterScheme filterScheme = map.get(rs.getString(1));
                            // A null locale column means the LEFT JOIN found no localized row, so
                            // no locale entry is added.
                            if (rs.getString(12) != null) {
                                FilterSchemeL filterSchemeL = new FilterSchemeL();
                                filterSchemeL.setDescription(rs.getString(14));
                                filterSchemeL.setId(rs.getString(15));
                                filterSchemeL.setLocaleId(rs.getString(12));
                                filterSchemeL.setName(rs.getString(13));
                                filterSchemeL.setPkId(rs.getString(16));
                                filterSchemeL.setSchemeId(rs.getString(17));

                                // The scheme description is taken from the locale row whose id
                                // matches the current Lang locale string.
                                if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
                                    filterScheme.setDescription(filterSchemeL.getDescription());
                                }
                                filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
                            }
                        } else {
                            // The first row seen for an id supplies the scheme's own columns
                            // (1-11, 18 and 19); later rows for that id only add locale entries.
                            FilterScheme filterScheme = new FilterScheme();
                            filterScheme.setId(rs.getString(1));
                            filterScheme.setFormId(rs.getString(2));
                            filterScheme.setSchemeName(rs.getString(3));
                            filterScheme.setUserId(rs.getLong(4));
                            filterScheme.setDefault(rs.getBoolean(5));
                            filterScheme.setScheme(rs.getString(6));
                            filterScheme.setShare(rs.getBoolean(7));
                            filterScheme.setNextEntryScheme(rs.getBoolean(8));
                            filterScheme.setSeq(rs.getInt(9));
                            filterScheme.setEntryEntity(rs.getString(10));
                            filterScheme.setFixed(rs.getBoolean(11));
                            // rs.getDate returns java.sql.Date values for the create and modify
                            // times.
                            filterScheme.setCreateTime(rs.getDate(18));
                            filterScheme.setModifyTime(rs.getDate(19));

                            if (rs.getString(12) != null) {
                                FilterSchemeL filterSchemeL = new FilterSchemeL();
                                filterSchemeL.setDescription(rs.getString(14));
                                filterSchemeL.setId(rs.getString(15));
                                filterSchemeL.setLocaleId(rs.getString(12));
                                filterSchemeL.setName(rs.getString(13));
                                filterSchemeL.setPkId(rs.getString(16));
                                filterSchemeL.setSchemeId(rs.getString(17));

                                if (filterSchemeL.getLocaleId().equals(Lang.get().getLocale().toString())) {
                                    filterScheme.setDescription(filterSchemeL.getDescription());
                                }
                                filterScheme.getLocaleFilterScheme().setItem(rs.getString(12), filterSchemeL);
                            }

                            map.put(rs.getString(1), filterScheme);
                            list.add(filterScheme);
                        }
                    }
                    return list;
                } catch (SQLException e) {
                    // SQL errors inside the row handler become KDException with the sQL code. The
                    // outer catch below wraps those again, together with any other failure, adding
                    // the SQL text to the message.
                    throw new KDException(e, BosErrorCode.sQL, new Object[]{String.format("Error:%s", e.getMessage())});
                }
            });
        } catch (Exception e) {
            String msg = String.format("error:%s;  sql:%s", e.getMessage(), sql);
            throw new KDException(e, BosErrorCode.sQL, new Object[]{msg});
        }
    }
}
