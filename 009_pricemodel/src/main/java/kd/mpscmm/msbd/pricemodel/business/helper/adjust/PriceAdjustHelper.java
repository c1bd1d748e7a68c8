/*
 * Builds price adjustment bills from sale or purchase price lists, applies batch adjustment
 * instructions to their price entries, recalculates tax-exclusive and tax-inclusive prices, and
 * writes finished adjustments back onto the source price lists. genAdjustBill copies the header,
 * the customer entries and the chosen price entries of each price list into a new unsaved
 * adjustment bill, seeding the adjustment fields with the current prices through the static field
 * mapping. batchGenAdjustBill then runs caclAdjustResult on every generated bill, using
 * instructions read once from a batch bill, and saves the bills, logs the batch and opens a
 * filtered list only when no entry reported an error. priceWriteBack goes the other way: it loads
 * the referenced price lists and copies retained or new entries back through the same mapping. The
 * only shared state is that mapping, filled once when the class loads.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.adjust;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.pojo.adjust.PriceBatchAdjustInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustFlagEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.AdjustModelEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.PriceAdjustModelEnum;
import kd.mpscmm.msbd.pricemodel.common.enums.adjust.ValidEnum;

/**
 * 价目调整公共助手类
 *
 */
public class PriceAdjustHelper {

    /**
     * 默认计算精度
     */
    private static final int PRECISION = 10;
    /**
     * 价格调整目标字段映射关系  key:调整表价格字段，value：基础价目表价格字段
     */
    private static Map<String, String> adjustPriceMapping = new HashMap<>();

    static {
        // The mapping is read in both directions: setEntryAdjustFiledValue copies price list
        // values (map values) into adjustment fields (map keys), and priceEntryWriteBack copies
        // keys back to values, so adding a pair here affects both seeding and write-back.
        // "taxrate" maps to itself, and since the map is new, putIfAbsent acts like put.
        adjustPriceMapping.putIfAbsent("adjprice", "price");
        adjustPriceMapping.putIfAbsent("adjpriceandtax", "priceandtax");
        adjustPriceMapping.putIfAbsent("adjtaxrateid", "taxrateid");
        adjustPriceMapping.putIfAbsent("taxrate", "taxrate");
        adjustPriceMapping.putIfAbsent("adjpricefloor", "pricefloor");
        adjustPriceMapping.putIfAbsent("adjpriceceiling", "priceceiling");
        adjustPriceMapping.putIfAbsent("adjpriceeffectdate", "priceeffectdate");
        adjustPriceMapping.putIfAbsent("adjpriceexpirydate", "priceexpirydate");

    }

    /**
     * 批量生成调整表
     *
     * @param cusMap      生成调整所需要的参数
     * @param bill
     * @param view
     */
    public static void batchGenAdjustBill(Map cusMap, DynamicObject bill, IFormView view) {
        // Both early returns leave cusMap without an "adjustresult" entry and show nothing to the
        // user.
        if (cusMap == null || cusMap.isEmpty()) {
            return;
        }
        if (bill == null) {
            return;
        }
        List<DynamicObject> adjustBillList = genAdjustBill(cusMap);
        if (adjustBillList == null || adjustBillList.isEmpty()) {
            return;
        }
        // The instructions are read once from the batch bill and reused unchanged for every
        // generated adjustment bill.
        List<PriceBatchAdjustInfo> adjustInfoList = getAdjustInfoList(bill);
        List<String> errorMsg = new ArrayList<>(8);
        // One millisecond timestamp is stamped on every bill of this run; the list opened below
        // filters on it as a string, so it is what ties the saved bills to this batch.
        Long batchAdjNO = System.currentTimeMillis();
        int errorCount = 0;
        int totalCount = 0;
        for (DynamicObject adjustBill : adjustBillList) {
            DynamicObjectCollection entrys = adjustBill.getDynamicObjectCollection("priceentryentity");
            // totalCount counts price entries across all bills, not bills, and is the first number
            // in the failure message.
            totalCount += entrys.size();
            //更新批次编号
            adjustBill.set("batchadjnumber", batchAdjNO);
            //调整价格计算
            List<String> returnMsg = caclAdjustResult(adjustInfoList, adjustBill, null);
            if (returnMsg.size() > 0) {
                errorMsg.addAll(returnMsg);
                // caclAdjustResult adds at most one message per failing entry, so errorCount is
                // the number of failing entries. For example, bills with 4, 5 and 1 entries and
                // two failures give "10" and "2" in the message.
                errorCount += returnMsg.size();
            }
        }
        // Any single error discards the whole batch: nothing is saved, cusMap gets FALSE and the
        // collected messages are shown one per line.
        if (errorCount > 0) {
            cusMap.put("adjustresult", Boolean.FALSE);
            view.showMessage(String.format(ResManager.loadKDString("共%1$d条数据，存在错误数据%2$d条，批量调整执行失败。", "PriceAdjustHelper_4", "scmc-plat-business", new Object[]{}), totalCount, errorCount), toString(errorMsg), MessageTypes.Default);
        } else {
            //1、保存调整表
            String entityId = adjustBillList.get(0).getDataEntityType().getName();
            // The steps run in this order: the adjustment bills are saved, then a log record
            // carrying the batch number and entity name is saved, then the list is opened.
            SaveServiceHelper.save(adjustBillList.toArray(new DynamicObject[0]));
            //2、向调整明细表插入批量调整记录
            PriceAdjustLogAssemble priceAdjustLogAssemble = new PriceAdjustLogAssemble();
            DynamicObject adjustLog = priceAdjustLogAssemble.saveAdjustmentLog(bill, String.valueOf(batchAdjNO), entityId);
            SaveServiceHelper.save(new DynamicObject[]{adjustLog});
            //3、打开调整列表，过滤出当前批次数据
            ListShowParameter lsp = new ListShowParameter();
            lsp.setBillFormId(entityId);
            lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            ListFilterParameter listFilter = new ListFilterParameter();
            // The list receives the batch bill's org as a custom parameter and a filter on
            // batchadjnumber, so it shows only the bills created by this run.
            lsp.setCustomParam("org", bill.getDynamicObject("org").getPkValue());
            listFilter.getQFilters().add(new QFilter("batchadjnumber", "=", String.valueOf(batchAdjNO)));
            lsp.setListFilterParameter(listFilter);
            view.showForm(lsp);
            cusMap.put("adjustresult", Boolean.TRUE);
        }
    }

    /**
     * 生成调整表,不提交保存
     *
     * @param cusMap 生成调整所需要的参数
     * @return
     */
    public static List<DynamicObject> genAdjustBill(Map cusMap) {
        // The casts expect these exact types; "bills" and "headfield" are iterated without null
        // checks, so they are required, while "cusfield", "pricefield", "selectrows" and
        // "material" may be absent.
        String entityId = (String) cusMap.get("entityid");
        String changeMode = (String) cusMap.get("changemode");
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        String[] headFieldArr = (String[]) cusMap.get("headfield");
        String[] cusFieldArr = (String[]) cusMap.get("cusfield");
        String[] priceFieldArr = (String[]) cusMap.get("pricefield");
        String selectRows = (String) cusMap.get("selectrows");
        Long materialId = (Long) cusMap.get("material");//物料ID
        List<DynamicObject> adjustBillList = new ArrayList<>(8);
        //获取当前用户信息
        DynamicObject currentUser = BusinessDataServiceHelper.loadSingleFromCache(UserServiceHelper.getCurrentUserId(), "bos_user");
        MainEntityType adjustBillDt = MetadataServiceHelper.getDataEntityType(entityId);
        for (DynamicObject bill : bills) {
            DynamicObject adjustBill = new DynamicObject(adjustBillDt);
            //复制单据表头信息
            for (int i = 0; i < headFieldArr.length; i++) {
                adjustBill.set(headFieldArr[i], bill.get(headFieldArr[i]));
            }
            // Defaults are set after the header copy, so they overwrite any header field of the
            // same name such as billno or billstatus.
            setAdjustBillDefaultValue(bill, adjustBill, currentUser, entityId, changeMode);
            //复制客户分录信息
            if (cusFieldArr != null && cusFieldArr.length > 0) {
                setAdjustCustomEntryValue(bill, adjustBill, cusFieldArr);
            }
            //复制价格分录
            if (priceFieldArr != null && priceFieldArr.length > 0) {
                // An explicit "selectrows" string (comma-separated zero-based row indexes) is
                // applied to every bill; otherwise indexes are computed per bill from the material
                // filter.
                String rows = selectRows;
                if (rows == null) {
                    rows = setSelectRows(bill, materialId);
                }
                setAdjustPriceEntryValue(bill, adjustBill, priceFieldArr, rows);
            }
            adjustBillList.add(adjustBill);
        }
        return adjustBillList;
    }

    /**
     * Returns zero-based indexes (seq - 1) of the matching price entries, each followed by a
     * comma; entries with seq 1 and 3 give "0,2,". A null material selects every entry. Matching
     * compares the entry's primary key to the Long with equals, so a key of another type never
     * matches.
     */
    private static String setSelectRows(DynamicObject bill, Long materialId) {
        StringBuilder rows = new StringBuilder();
        DynamicObjectCollection priceEntrys = bill.getDynamicObjectCollection("priceentryentity");
        if (materialId == null) {
            for (DynamicObject entry : priceEntrys) {
                rows.append(entry.getInt("seq") - 1).append(',');
            }
        } else {
            for (int i = 0; i < priceEntrys.size(); i++) {
                DynamicObject entry = (DynamicObject) priceEntrys.get(i);
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null && material.getPkValue().equals(materialId)) {
                    rows.append(entry.getInt("seq") - 1).append(',');
                }
                // Sale price list entries can also match on material group; an entry matching both
                // material and group is listed twice, which the set in setAdjustPriceEntryValue
                // collapses.
                if ("sm_salepricelist".equals(bill.getDataEntityType().getName())) {
                    DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                    if (materialGroup != null && materialGroup.getPkValue().equals(materialId)) {
                        rows.append(entry.getInt("seq") - 1).append(',');
                    }
                }
            }
        }
        return rows.toString();
    }

    /**
     * 回写价格表
     *
     * @param cusMap 生成调整所需要的参数
     * @return
     */
    public static List<DynamicObject> priceWriteBack(Map cusMap) {
        // "entityid" here must name the price list entity: it chooses the reference field on the
        // adjustment bills and the entity type that getSrcBillMap loads.
        String entityId = (String) cusMap.get("entityid");
        DynamicObject[] bills = (DynamicObject[]) cusMap.get("bills");
        String[] cusFieldArr = (String[]) cusMap.get("cusfield");
        String[] priceFieldArr = (String[]) cusMap.get("pricefield");
        // A blank entity id or no bills returns an empty list without loading anything.
        if (StringUtils.isBlank(entityId) || bills == null || bills.length == 0) {
            return new ArrayList<>(4);
        }
        List<DynamicObject> srcBillList = new ArrayList<>(8);
        List<DynamicObject> adjustBillList = Arrays.asList(bills);
        // All referenced price lists are loaded in one call and keyed by primary key, so several
        // adjustment bills pointing at the same price list change one shared object.
        Map<Object, DynamicObject> srcBillMap = getSrcBillMap(adjustBillList, entityId);
        for (DynamicObject bill : bills) {
            // The reference on the adjustment bill is used only for its key; the copy loaded into
            // the map is the one that gets modified and returned.
            DynamicObject srcBill = bill.getDynamicObject(getPriceListField(entityId));
            //key：调整表中源单ID，value:源单表
            srcBill = srcBillMap.get(srcBill.getPkValue());
            // A price list that no longer loads aborts the whole write-back with a business
            // exception, before later bills are processed.
            if (srcBill == null) {
                throw new KDBizException(ResManager.loadKDString("无法找到原价目表，可能原价目表已经被删除。", "SalePriceAdjustActiveOp_0", "scmc-pms-opplugin", new Object[]{}));
            }
            //回写客户分录
            if (cusFieldArr != null && cusFieldArr.length > 0) {
                customeEntryWriteBack(bill, srcBill, cusFieldArr);
            }
            //回写价格分录
            if (priceFieldArr != null && priceFieldArr.length > 0) {
                priceEntryWriteBack(bill, srcBill, priceFieldArr);
            }
            srcBillMap.put(srcBill.getPkValue(), srcBill);
        }
        // Each distinct price list is returned once with all changes applied; nothing is saved
        // here.
        srcBillList.addAll(srcBillMap.values());
        return srcBillList;
    }

    /**
     * 计算调整后的价格
     *
     * @return 错误的提示消息
     */
    public static List<String> caclAdjustResult(List<PriceBatchAdjustInfo> adjustInfoList, DynamicObject bill,
                                                int[] selectedRows) {
        //取出价目表信息
        String priceListNumber = getPriceListNumber(bill);
        //取出列表
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("priceentryentity");
        // Without a selection, every row 0 to size-1 is processed; given indexes are positions in
        // the entry collection.
        if (selectedRows == null) {
            selectedRows = new int[entrys.size()];
            for (int i = 0; i < entrys.size(); i++) {
                selectedRows[i] = i;
            }
        }
        List<String> returnErrMsg = new ArrayList<>(8);
        // The error text is loaded once and shared by every failing row.
        String errorMsg = ResManager.loadKDString("计算后结果小于等于【0】或超过数值上限【9999999999999】。", "PriceAdjustHelper_2", "scmc-plat-business", new Object[]{});
        for (int i = 0; i < selectedRows.length; i++) {
            //修改具体行的金额字段
            DynamicObject entry = (DynamicObject) entrys.get(selectedRows[i]);
            // 计算出错标志
            Boolean isError = Boolean.FALSE;
            // Instructions run in the order built by getAdjustInfoList: tax rate and dates first,
            // then the four prices. A failing price stops the remaining instructions for that row,
            // but the tax rate, the dates and any price already adjusted keep their new values.
            for (PriceBatchAdjustInfo adjustInfo : adjustInfoList) {
                String field = adjustInfo.getField();
                // Instructions reporting isValueNull are skipped, leaving that entry field
                // unchanged.
                if (adjustInfo.isValueNull()) {
                    continue;
                }
                switch (field) {
                    case "adjprice":
                    case "adjpriceandtax":
                    case "adjpricefloor":
                    case "adjpriceceiling":
                        // adjustPrice returns true on a range error and leaves the field unchanged
                        // in that case.
                        isError = adjustPrice(field, adjustInfo.getChangeMode(), adjustInfo.getPriceValue(), entry);
                        break;
                    case "adjtaxrateid":
                        // Tax rate and dates are overwritten directly with no range check, so they
                        // never set isError.
                        entry.set(field, adjustInfo.getBaseDataValue());
                        break;
                    case "adjpriceeffectdate":
                    case "adjpriceexpirydate":
                        entry.set(field, adjustInfo.getDateValue());
                        break;
                    default:
                }
                if (isError) {
                    break;
                }
            }
            String materialNumber = getMaterialNumber(bill, entry);
            if (isError) {
                returnErrMsg.add(ResManager.loadKDString("价目表", "PriceAdjustHelper_3", "scmc-plat-business", new Object[]{}) + " " + priceListNumber + " "
                        + materialNumber + " " + errorMsg);
            } else {
                //税率
                DynamicObject taxRateId = entry.getDynamicObject("adjtaxrateid");
                if (taxRateId != null) {
                    BigDecimal taxRate = taxRateId.getBigDecimal("taxrate");
                    BigDecimal price = entry.getBigDecimal("adjprice");
                    // Dividing by 100 always yields a terminating decimal, so this exact divide
                    // without a scale cannot throw.
                    BigDecimal priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate.divide(new BigDecimal(100))));
                    BigDecimal maxPrice = new BigDecimal(9999999999999L);
                    if (priceAndTax.compareTo(maxPrice) > 0) {
                        returnErrMsg.add(ResManager.loadKDString("价目表", "PriceAdjustHelper_3", "scmc-plat-business", new Object[]{}) + " " + priceListNumber + " "
                                + materialNumber + " " + errorMsg);
                    }
                }

            }
        }
        // Prices are recalculated for every entry of the bill, not only the selected ones, and
        // this happens even when errors were found.
        caclPrice4Bill(bill);
        return returnErrMsg;
    }

    /**
     * Only entries flagged RETAIN or NEW are written back; other flags are ignored. Matching
     * compares the source entry key to the Long stored in srcpriceentryid with equals.
     */
    private static void priceEntryWriteBack(DynamicObject bill, DynamicObject srcBill, String[] priceFieldArr) {
        DynamicObjectCollection adjPriceentrys = bill.getDynamicObjectCollection("priceentryentity");
        DynamicObjectCollection srcPriceentrys = srcBill.getDynamicObjectCollection("priceentryentity");
        if (srcPriceentrys != null) {
            for (DynamicObject entry : adjPriceentrys) {
                //分录调整标志
                String priceadjustflag = entry.getString("adjustflag");

                // 保留：覆写源价目表对应分录
                if (AdjustFlagEnum.RETAIN.getValue().equals(priceadjustflag)) {
                    for (DynamicObject srcEntry : srcPriceentrys) {
                        // A linear scan over the source entries runs for each retained adjustment
                        // entry.
                        if (srcEntry.getPkValue().equals(entry.getLong("srcpriceentryid"))) {
                            srcEntry.set("adjustbillid", bill.getPkValue());
                            srcEntry.set("adjustbillno", bill.getString("billno"));

                            // For retained entries only the mapped price fields and the adjustment
                            // bill id and number are written back; other priceFieldArr fields are
                            // not.
                            Iterator<Map.Entry<String, String>> iterator = adjustPriceMapping.entrySet().iterator();
                            while (iterator.hasNext()) {
                                Map.Entry<String, String> next = iterator.next();
                                //key:调整表字段，value:基础价目表字段
                                srcEntry.set(next.getValue(), entry.get(next.getKey()));
                            }
                        }
                    }
                }

                //新增
                if (AdjustFlagEnum.NEW.getValue().equals(priceadjustflag)) {
                    DynamicObject newEntry = srcPriceentrys.addNew();
                    // seq is the collection size after addNew, so with 5 existing entries the new
                    // one gets 6.
                    newEntry.set("seq", srcPriceentrys.size());
                    newEntry.set("adjustbillid", bill.getPkValue());
                    newEntry.set("adjustbillno", bill.getString("billno"));

                    // Mapped adjustment fields are skipped in the same-name copy because the loop
                    // below writes them under their price list names.
                    for (int i = 0; i < priceFieldArr.length; i++) {
                        if (!adjustPriceMapping.containsKey(priceFieldArr[i])) {
                            newEntry.set(priceFieldArr[i], entry.get(priceFieldArr[i]));
                        }
                    }

                    Iterator<Map.Entry<String, String>> iterator = adjustPriceMapping.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> next = iterator.next();
                        //key:调整表字段，value:基础价目表字段
                        newEntry.set(next.getValue(), entry.get(next.getKey()));

                    }
                }
            }
        }
    }

    /**
     * Works in two passes: first removes source customer entries whose adjustment entry is flagged
     * CANCEL, then appends entries flagged NEW. RETAIN entries leave the source unchanged.
     */
    private static void customeEntryWriteBack(DynamicObject bill, DynamicObject srcBill, String[] cusFieldArr) {
        DynamicObjectCollection adjCustomerentrys = bill.getDynamicObjectCollection("customerentryentity");
        DynamicObjectCollection srcCustomerentrys = srcBill.getDynamicObjectCollection("customerentryentity");
        if (srcCustomerentrys != null) {
            for (DynamicObject entry : adjCustomerentrys) {
                //分录调整标志
                String cusadjustflag = entry.getString("cusadjustflag");
                //取消
                if (AdjustFlagEnum.CANCEL.getValue().equals(cusadjustflag)) {
                    // Removal goes through the iterator so the collection can shrink during the
                    // scan; the scan continues, so every matching entry is removed.
                    Iterator<DynamicObject> iterator = srcCustomerentrys.iterator();
                    while (iterator.hasNext()) {
                        if (iterator.next().getPkValue().equals(entry.getLong("srccustomerentryid"))) {
                            iterator.remove();
                        }
                    }
                }
            }
            // Numbering continues from the last remaining entry's seq rather than the count: with
            // seqs 1, 2 and 5 left, the next new entry gets 6. With no entries left, seq starts at
            // 1 and is incremented first, so the first new entry gets 2.
            int seq = 1;
            if (srcCustomerentrys.size() > 0) {
                seq = srcCustomerentrys.get(srcCustomerentrys.size() - 1).getInt("seq");
            }
            for (DynamicObject entry : adjCustomerentrys) {
                //分录调整标志
                String cusadjustflag = entry.getString("cusadjustflag");
                if (AdjustFlagEnum.NEW.getValue().equals(cusadjustflag)) {
                    seq++;
                    DynamicObject newEntry = srcCustomerentrys.addNew();
                    newEntry.set("seq", seq);
                    for (int i = 0; i < cusFieldArr.length; i++) {
                        newEntry.set(cusFieldArr[i], entry.get(cusFieldArr[i]));
                    }
                }
            }
        }
    }

    /**
     * 计算 含税单价、单价
     *
     * @param rowIndex
     * @param model
     */
    public static void caclPrice(int rowIndex, IDataModel model) {
        // Works on one row of a form model: for a tax-inclusive bill the tax-exclusive price is
        // derived from adjpriceandtax, otherwise the reverse. Rounding mode 4 is HALF_UP at scale
        // 10; 113 at 13% gives 100.0000000000. The multiply branch is not rounded, so 100 gives
        // 113.00. A null tax rate returns without changes.
        BigDecimal price = (BigDecimal) model.getValue("adjprice", rowIndex);
        BigDecimal priceAndTax = (BigDecimal) model.getValue("adjpriceandtax", rowIndex);
        BigDecimal taxRate = (BigDecimal) model.getValue("taxrate", rowIndex);
        if (taxRate == null) {
            return;
        }
        taxRate = taxRate.divide(new BigDecimal(100));
        //是不是含税价格
        Boolean istax = (Boolean) model.getValue("istax");
        if (istax) {
            if (priceAndTax != null) {
                price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), PRECISION, 4);
                model.setValue("adjprice", price, rowIndex);
            }
        } else {
            if (price != null) {
                priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate));
                model.setValue("adjpriceandtax", priceAndTax, rowIndex);
            }
        }
    }

    /**
     * 调整表整单的金额计算
     *
     * @param bill
     */
    public static void caclPrice4Bill(DynamicObject bill) {
        //取出小数位数
        int precision = PRECISION;
        // Precision comes from the currency's price precision, falling back to 10 when the bill
        // has no currency.
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            precision = currency.getInt("priceprecision");
        }
        //是否含税
        boolean istax = bill.getBoolean("istax");
        //取出列表
        DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("priceentryentity");
        for (DynamicObject entry : entryCol) {
            BigDecimal price = entry.getBigDecimal("adjprice");
            BigDecimal priceAndTax = entry.getBigDecimal("adjpriceandtax");
            // Without a tax rate entry the rate is zero and the entry's "taxrate" field keeps its
            // old value, so both prices end up equal after rounding.
            DynamicObject taxRateId = entry.getDynamicObject("adjtaxrateid");
            BigDecimal taxRate = BigDecimal.ZERO;
            if (taxRateId != null) {
                taxRate = taxRateId.getBigDecimal("taxrate");
                entry.set("taxrate", taxRate);
            }
            taxRate = taxRate.divide(new BigDecimal(100));
            // The bill's istax flag decides which price is the source: it is rounded and the other
            // one is derived from it. At precision 2 and 13%, a tax-inclusive 100 gives 88.50
            // (88.4955… rounded HALF_UP); a tax-exclusive 88.5 gives 100.005, rounded to 100.01.
            if (istax) {
                if (priceAndTax != null) {
                    entry.set("adjpriceandtax", priceAndTax.setScale(precision, RoundingMode.HALF_UP));
                    price = priceAndTax.divide(BigDecimal.ONE.add(taxRate), precision, RoundingMode.HALF_UP);
                    entry.set("adjprice", price);
                }
            } else {
                if (price != null) {
                    entry.set("adjprice", price.setScale(precision, RoundingMode.HALF_UP));
                    priceAndTax = price.multiply(BigDecimal.ONE.add(taxRate)).setScale(precision, RoundingMode.HALF_UP);
                    entry.set("adjpriceandtax", priceAndTax);
                }
            }
        }
    }

    /**
     * Every source customer entry is copied and flagged RETAIN with its source id, which
     * customeEntryWriteBack later uses to find entries to cancel.
     */
    private static void setAdjustCustomEntryValue(DynamicObject bill, DynamicObject adjustBill, String[] cusFieldArr) {
        DynamicObjectCollection cutomeEntrys = bill.getDynamicObjectCollection("customerentryentity");
        DynamicObjectCollection adjCutomeEntrys = adjustBill.getDynamicObjectCollection("customerentryentity");
        for (DynamicObject entry : cutomeEntrys) {
            DynamicObject adjEntry = adjCutomeEntrys.addNew();
            adjEntry.set("srccustomerentryid", entry.getPkValue());
            adjEntry.set("cusadjustflag", AdjustFlagEnum.RETAIN.getValue());
            for (int i = 0; i < cusFieldArr.length; i++) {
                adjEntry.set(cusFieldArr[i], entry.get(cusFieldArr[i]));
            }
        }
    }

    /**
     * Only entries whose seq - 1 appears in the selection are copied. Each copy is first seeded
     * with the source id, the RETAIN flag and the original prices, then filled with the listed
     * price fields by name. An empty selection string copies nothing.
     */
    private static void setAdjustPriceEntryValue(DynamicObject bill, DynamicObject adjustBill, String[] priceFieldArr, String selectRow) {
        DynamicObjectCollection priceEntrys = bill.getDynamicObjectCollection("priceentryentity");
        DynamicObjectCollection adjPriceEntrys = adjustBill.getDynamicObjectCollection("priceentryentity");
        if (selectRow != null) {
            String[] rows = selectRow.split(",");
            // The set removes duplicate indexes and blank pieces such as the one before a leading
            // comma.
            Set<String> rowSet = new HashSet<>();
            for (String row : rows) {
                if (StringUtils.isNotBlank(row)) {
                    rowSet.add(row);
                }
            }
            for (DynamicObject entry : priceEntrys) {
                if (rowSet != null
                        && rowSet.contains(String.valueOf(entry.getInt("seq") - 1))) {
                    DynamicObject adjEntry = adjPriceEntrys.addNew();
                    setEntryAdjustFiledValue(adjEntry, entry, bill.getPkValue());
                    for (int i = 0; i < priceFieldArr.length; i++) {
                        adjEntry.set(priceFieldArr[i], entry.get(priceFieldArr[i]));
                    }
                }
            }
        }
        //reset seq
        AtomicInteger seq = new AtomicInteger(1);
        // The entries are renumbered 1..n in collection order; the AtomicInteger only serves as a
        // counter the lambda can change.
        adjPriceEntrys.forEach(entry -> entry.set("seq", seq.getAndIncrement()));
    }

    /**
     * Links the adjustment bill to its source price list through the reference field chosen by the
     * price list's entity name, marks it saved and not yet valid, defaults the mode to SINGLE, and
     * takes its number from the coding rule of the adjustment entity.
     */
    private static void setAdjustBillDefaultValue(DynamicObject bill, DynamicObject adjustBill, DynamicObject currentUser, String entityId, String changeMode) {
        String billType = bill.getDataEntityType().getName();
        adjustBill.set(getPriceListField(billType), bill);
        adjustBill.set("billstatus", StatusEnum.SAVE.getValue());
        adjustBill.set("adjustmode", changeMode == null ? AdjustModelEnum.SINGLE.getValue() : changeMode);
        adjustBill.set("billno", CodeRuleServiceHelper.getNumber(entityId, adjustBill, null));
        adjustBill.set("creator", currentUser);
        adjustBill.set("createtime", TimeServiceHelper.now());
        adjustBill.set("modifier", currentUser);
        adjustBill.set("modifytime", TimeServiceHelper.now());
        adjustBill.set("validstatus", ValidEnum.UNVALID.getValue());
        caclPrice4Bill(adjustBill);
    }

    /**
     * Stores the source entry id and the source price list key so write-back can find the entry,
     * flags it RETAIN, and copies the current price list values into the adjustment fields so
     * adjustments start from today's prices.
     */
    private static void setEntryAdjustFiledValue(DynamicObject adjustEntry, DynamicObject entry, Object pkValue) {
        adjustEntry.set("srcpriceentryid", entry.getPkValue());
        adjustEntry.set("srcpricelist", pkValue);
        adjustEntry.set("adjustflag", AdjustFlagEnum.RETAIN.getValue());
        //设置原始价格字段信息
        Iterator<Map.Entry<String, String>> iterator = adjustPriceMapping.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> next = iterator.next();
            //key:调整表字段，value:基础价目表字段
            adjustEntry.set(next.getKey(), entry.get(next.getValue()));
        }
    }

    /**
     * The entity type loaded is the one named by entityId, which is the price list entity, and all
     * keys are loaded in one call.
     */
    private static Map<Object, DynamicObject> getSrcBillMap(List<DynamicObject> adjustBillList, String entityId) {
        Map<Object, DynamicObject> srcBillMap = new HashMap<>(8);
        if (adjustBillList == null) {
            return srcBillMap;
        }
        List srcids = new ArrayList<>(8);
        MainEntityType adjustBillDt = MetadataServiceHelper.getDataEntityType(entityId);
        adjustBillList.forEach(bill -> srcids.add(bill.getDynamicObject(getPriceListField(entityId)).getPkValue()));
        DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcids.toArray(), adjustBillDt);
        for (DynamicObject srcBill : srcBills) {
            srcBillMap.put(srcBill.getPkValue(), srcBill);
        }
        return srcBillMap;
    }

    /**
     * Maps a price list entity name to the field that references it on an adjustment bill; any
     * other name yields an empty field name.
     */
    private static String getPriceListField(String entityId) {
        return "sm_salepricelist".equals(entityId) ? "salepricelist"
                : "pm_purpricelist".equals(entityId) ? "purpricelist" : "";
    }

    /**
     * Applies one mode to one field and returns true only on a range error. UP 100 by 5 gives 105;
     * UPPERCENT 100 by 10 gives 110; DOWNPERCENT 100 by 10 gives 90, while DOWNPERCENT by 100
     * gives 0 and fails. EQUALS stores the value with no range check. A null price, a null value
     * or a blank mode returns false without changes.
     */
    private static Boolean adjustPrice(String adjustFiled, String changemode, BigDecimal adjustValue, DynamicObject entry) {
        BigDecimal price = entry.getBigDecimal(adjustFiled);
        Boolean isError = Boolean.FALSE;
        if (price == null || adjustValue == null || StringUtils.isBlank(changemode)) {
            return isError;
        }
        // valueOf throws IllegalArgumentException for a mode name that has no enum constant.
        PriceAdjustModelEnum changeModeEnum = PriceAdjustModelEnum.valueOf(changemode.toUpperCase());
        BigDecimal result;
        switch (changeModeEnum) {
            case UP:
                result = price.add(adjustValue);
                BigDecimal maxPrice = new BigDecimal(9999999999999L);
                // Increasing modes are only checked against the upper limit and decreasing modes
                // only against zero; a failing result is never written.
                if (result.compareTo(maxPrice) > 0) {
                    isError = Boolean.TRUE;
                    break;
                }
                entry.set(adjustFiled, result);
                break;
            case DOWN:
                result = price.subtract(adjustValue);
                if (result.compareTo(BigDecimal.ZERO) <= 0) {
                    isError = Boolean.TRUE;
                    break;
                }
                entry.set(adjustFiled, result);
                break;
            case UPPERCENT:
                result = price.multiply(BigDecimal.ONE.add(adjustValue.divide(new BigDecimal(100))));
                BigDecimal priceLimit = new BigDecimal(9999999999999L);
                if (result.compareTo(priceLimit) > 0) {
                    isError = Boolean.TRUE;
                    break;
                }
                entry.set(adjustFiled, result);
                break;
            case DOWNPERCENT:
                result = price.multiply(BigDecimal.ONE.subtract(adjustValue.divide(new BigDecimal(100))));
                if (result.compareTo(BigDecimal.ZERO) <= 0) {
                    isError = Boolean.TRUE;
                    break;
                }
                entry.set(adjustFiled, result);
                break;
            case EQUALS:
                entry.set(adjustFiled, adjustValue);
                break;
            default:
        }
        return isError;
    }

    /**
     * Reads the referenced price list's number on sale or purchase adjustment bills; a missing
     * reference returns null, and any other bill type returns an empty string.
     */
    private static String getPriceListNumber(DynamicObject bill) {
        String billType = bill.getDataEntityType().getName();
        String priceListNumber = "";
        if ("sm_salepriceadjust".equals(billType)) {
            DynamicObject priceList = bill.getDynamicObject("salepricelist");
            if (priceList == null) {
                return null;
            }
            priceListNumber = priceList.getString("number");
        }
        if ("pm_purpriceadjust".equals(billType)) {
            DynamicObject priceList = bill.getDynamicObject("purpricelist");
            if (priceList == null) {
                return null;
            }
            priceListNumber = priceList.getString("number");
        }
        return priceListNumber;
    }

    /**
     * Builds the label used in error messages: on sale adjustments applymaterial "A" uses the
     * material's master number and "B" the material group number; purchase adjustments always use
     * the material. Returns an empty string when nothing applies.
     */
    private static String getMaterialNumber(DynamicObject bill, DynamicObject entry) {
        String billType = bill.getDataEntityType().getName();
        String materialNumber = "";
        if ("sm_salepriceadjust".equals(billType)) {
            String applymateerial = bill.getString("applymaterial");
            if ("A".equals(applymateerial)) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    materialNumber = ResManager.loadKDString("物料", "PriceAdjustHelper_0", "scmc-plat-business", new Object[]{}) + " " + material.getDynamicObject("masterid").getString("number");
                }
            }
            if ("B".equals(applymateerial)) {
                DynamicObject materialGroup = entry.getDynamicObject("materialgroup");
                if (materialGroup != null) {
                    materialNumber = ResManager.loadKDString("物料分类", "PriceAdjustHelper_1", "scmc-plat-business",
                            new Object[]{}) + " " + materialGroup.getString("number");
                }
            }
        }
        if ("pm_purpriceadjust".equals(billType)) {
            DynamicObject material = entry.getDynamicObject("material");
            if (material != null) {
                materialNumber = ResManager.loadKDString("物料", "PriceAdjustHelper_0", "scmc-plat-business", new Object[]{}) + " " + material.getDynamicObject("masterid").getString("number");
            }
        }
        return materialNumber;
    }

    /**
     * 获取调整信息列表
     *
     * @param bill
     * @return
     */
    public static List<PriceBatchAdjustInfo> getAdjustInfoList(DynamicObject bill) {
        // Seven instructions are built in a fixed order, and caclAdjustResult processes them in
        // that order, so the prices come last.
        List<PriceBatchAdjustInfo> adjustInfoList = new ArrayList<>(16);
        //税率
        PriceBatchAdjustInfo taxRate = new PriceBatchAdjustInfo();
        taxRate.setField("adjtaxrateid");
        taxRate.setBaseDataValue(bill.getDynamicObject("taxrate"));
        adjustInfoList.add(taxRate);
        //生效日期
        PriceBatchAdjustInfo effectDate = new PriceBatchAdjustInfo();
        effectDate.setField("adjpriceeffectdate");
        effectDate.setDateValue(bill.getDate("priceeffectdate"));
        adjustInfoList.add(effectDate);
        //失效日期
        PriceBatchAdjustInfo expiryDate = new PriceBatchAdjustInfo();
        expiryDate.setField("adjpriceexpirydate");
        expiryDate.setDateValue(bill.getDate("priceexpirydate"));
        adjustInfoList.add(expiryDate);
        //价格调整
        PriceBatchAdjustInfo price = new PriceBatchAdjustInfo();
        price.setField("adjprice");
        // Each price kind takes its change mode from its own header field and its amount from
        // getPriceValue.
        price.setChangeMode(bill.getString("priceadjmode"));
        price.setPriceValue(getPriceValue("adjprice", bill));
        adjustInfoList.add(price);
        //含税价调整
        PriceBatchAdjustInfo priceAndTax = new PriceBatchAdjustInfo();
        priceAndTax.setField("adjpriceandtax");
        priceAndTax.setChangeMode(bill.getString("priceandtaxadjmode"));
        priceAndTax.setPriceValue(getPriceValue("adjpriceandtax", bill));
        adjustInfoList.add(priceAndTax);
        //最高价调整
        PriceBatchAdjustInfo Maxprice = new PriceBatchAdjustInfo();
        Maxprice.setField("adjpriceceiling");
        Maxprice.setChangeMode(bill.getString("priceceilingadjmode"));
        Maxprice.setPriceValue(getPriceValue("adjpriceceiling", bill));
        adjustInfoList.add(Maxprice);
        //最低价调整
        PriceBatchAdjustInfo Minprice = new PriceBatchAdjustInfo();
        Minprice.setField("adjpricefloor");
        Minprice.setChangeMode(bill.getString("priceflooradjmode"));
        Minprice.setPriceValue(getPriceValue("adjpricefloor", bill));
        adjustInfoList.add(Minprice);
        return adjustInfoList;
    }

    /**
     * For each price kind, the first nonzero of the amount, the increase-percent and the
     * decrease-percent header fields is used; any other field name yields zero.
     */
    public static BigDecimal getPriceValue(String field, DynamicObject bill) {
        BigDecimal priceValue;
        switch (field) {
            case "adjprice":
                priceValue = getNotZeroValue(bill.getBigDecimal("price"), bill.getBigDecimal("priceupper"), bill.getBigDecimal("pricedownper"));
                break;
            case "adjpriceandtax":
                priceValue = getNotZeroValue(bill.getBigDecimal("priceandtax"), bill.getBigDecimal("priceandtaxupper"), bill.getBigDecimal("priceandtaxdownper"));
                break;
            case "adjpriceceiling":
                priceValue = getNotZeroValue(bill.getBigDecimal("priceceiling"), bill.getBigDecimal("priceceilingupper"), bill.getBigDecimal("priceceilingdownper"));
                break;
            case "adjpricefloor":
                priceValue = getNotZeroValue(bill.getBigDecimal("pricefloor"), bill.getBigDecimal("pricefloorupper"), bill.getBigDecimal("pricefloordownper"));
                break;
            default:
                priceValue = BigDecimal.ZERO;
        }
        return priceValue;
    }

    /**
     * Returns the first argument that is not zero; if the first two are zero, the third is
     * returned even when it is zero too. For example, (0, 5, 3) gives 5 and (0, 0, 0) gives 0.
     * compareTo throws on null, so the first two must be non-null.
     */
    private static BigDecimal getNotZeroValue(BigDecimal bigDecimal, BigDecimal bigDecimal1, BigDecimal bigDecimal2) {
        if (BigDecimal.ZERO.compareTo(bigDecimal) != 0) {
            return bigDecimal;
        }
        if (BigDecimal.ZERO.compareTo(bigDecimal1) != 0) {
            return bigDecimal1;
        }
        return bigDecimal2;
    }

    /**
     * Starts from "1=1" and adds an equality on the primary key of each bill reference that is
     * present. Entry-qualified names read the bill field without the prefix, so
     * "customerentryentity.customer" reads "customer" but filters on the qualified name, and
     * "pricelisttypeid" reads "pricelisttype". It always adds the bill's istax value, audited
     * status and enabled.
     */
    public static QFilter getQFilter(DynamicObject bill, String[] qfilterFields) {
        QFilter filter = QFilter.of("1=1");
        for (String field : qfilterFields) {
            DynamicObject dym;
            if ("pricelisttypeid".equals(field)) {
                dym = bill.getDynamicObject("pricelisttype");
            } else {
                dym = bill.getDynamicObject(field.contains(".") ? field.replace("customerentryentity.", "").replace("priceentryentity.", "") : field);
            }
            if (dym != null) {
                filter.and(new QFilter(field, "=", dym.getPkValue()));
            }
        }
        //增加是否含税和状态
        Boolean isTax = bill.getBoolean("istax");
        filter.and(new QFilter("istax", "=", isTax));
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("enable", "=", Boolean.TRUE));
        return filter;
    }

    /**
     * Each message is followed by a newline, so the text ends with one; an empty list gives an
     * empty string.
     */
    private static String toString(List<String> errorMsg) {
        StringBuilder msg = new StringBuilder();
        for (String m : errorMsg) {
            msg.append(m).append('\n');
        }
        return msg.toString();
    }

}
