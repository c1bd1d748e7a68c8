/*
 * Collects, for one priced bill row under one calculation strategy, the factor and formula
 * results, and persists them as a pricing process record. Instances and their nested CalFactor and
 * CalFormula rows are made only through the static factories and filled by setters and the live
 * list getters. savePricingProcessInfoList removes duplicates per quote entity and row. It then
 * deletes the stored processes for those rows and saves the new ones inside one new transaction.
 * On failure it logs and rolls back instead of throwing.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.advanceprice.PriceProcessConst;

/**
 * 高级定价过程信息：一行取价单据在一个计算策略下的因子取价结果和公式计算结果，保存为定价过程（msbd_pricingprocess）
 */
public class AdvancedPricingProInfo {

    private static final Log log = LogFactory.getLog(AdvancedPricingProInfo.class);

    /**
     * Entity key used for creating, querying and deleting pricing process records.
     */
    private static final String ENTITY_PRICINGPROCESS = "msbd_pricingprocess";

    /**
     * 取价策略
     */
    private long quoteStrategy;

    /**
     * 计算策略
     */
    private Long calStrategy;

    /**
     * 取价单据主键
     */
    private Long billId;

    /**
     * 取价单据分录主键（表头取价时为空）
     */
    private Long entryId;

    /**
     * 取价单据类型
     */
    private String quoteEntity;

    /**
     * 取价组织
     */
    private Long org;

    /**
     * 单据行唯一标识：单据主键__分录主键
     */
    private String key;

    /**
     * 因子取价结果
     */
    private List<CalFactor> calFactorList = new ArrayList<>(8);

    /**
     * 公式计算结果
     */
    private List<CalFormula> calFormulaList = new ArrayList<>(8);

    /**
     * Private constructor: instances come from createInstance.
     */
    private AdvancedPricingProInfo() {
    }

    public static AdvancedPricingProInfo createInstance() {
        return new AdvancedPricingProInfo();
    }

    public static CalFactor createCalFactor() {
        return new CalFactor();
    }

    public static CalFormula createCalFormula() {
        return new CalFormula();
    }

    /**
     * 保存定价过程：同一单据行（单据主键、分录主键、取价单据类型）已有的定价过程先删除，再保存本次的定价过程
     *
     * @param pricingProInfoList 定价过程信息
     */
    public static void savePricingProcessInfoList(List<AdvancedPricingProInfo> pricingProInfoList) {
        // Null or empty input does nothing.
        if (pricingProInfoList == null || pricingProInfoList.isEmpty()) {
            return;
        }
        // 同一单据行只保留最后一次的定价过程
        Map<String, AdvancedPricingProInfo> infoMap = new LinkedHashMap<>(pricingProInfoList.size());
        // Infos without a billId are skipped. The map key is quoteEntity#rowKey, so a later info
        // for the same row replaces an earlier one, while LinkedHashMap keeps the position of the
        // first insert. Two infos for bill 100, entry 7, on the same entity leave only the second.
        for (AdvancedPricingProInfo info : pricingProInfoList) {
            if (info == null || info.getBillId() == null) {
                continue;
            }
            // A key set through setKey wins over one generated from billId and entryId. It must
            // have the same form as generateUniqueKey output, or that row's stored processes will
            // not be matched for deletion.
            String rowKey = info.key != null ? info.key : QuoteLogHelper.generateUniqueKey(info.billId, info.entryId);
            infoMap.put(info.quoteEntity + "#" + rowKey, info);
        }
        // All infos were skipped for lacking a bill id, so nothing is deleted or saved.
        if (infoMap.isEmpty()) {
            return;
        }
        // Data packages are built before the transaction opens, so only the delete and the save
        // run inside it.
        List<DynamicObject> processes = new ArrayList<>(infoMap.size());
        for (AdvancedPricingProInfo info : infoMap.values()) {
            processes.add(info.toPricingProcess());
        }
        // requiresNew runs in its own transaction, so a failure rolls back only this delete and
        // save. The exception is logged and not rethrown, and the caller never learns that saving
        // failed.
        try (TXHandle txHandle = TX.requiresNew(AdvancedPricingProInfo.class.getName())) {
            try {
                // Deleting first and then saving leaves each row with only the new process after
                // commit.
                deleteOldProcess(infoMap);
                SaveServiceHelper.save(processes.toArray(new DynamicObject[0]));
            } catch (Exception e) {
                txHandle.markRollback();
                log.error("保存定价过程失败：" + e.getMessage(), e);
            }
        }
    }

    /**
     * 删除同一单据行已有的定价过程
     */
    private static void deleteOldProcess(Map<String, AdvancedPricingProInfo> infoMap) {
        // The query is narrowed by bill id only. Matching on entity and entry happens in the loop
        // below.
        Set<Long> billIds = new HashSet<>(infoMap.size());
        infoMap.values().forEach(info -> billIds.add(info.billId));
        QFilter billFilter = new QFilter(PriceProcessConst.BILLID, "in", billIds);
        DynamicObjectCollection olds = QueryServiceHelper.query(ENTITY_PRICINGPROCESS,
            String.join(",", PriceProcessConst.ID, PriceProcessConst.BILLID, PriceProcessConst.ENTRYID,
                PriceProcessConst.QUOTEENTITY),
            new QFilter[]{billFilter});
        List<Object> oldIds = new ArrayList<>(olds.size());
        for (DynamicObject old : olds) {
            long oldEntryId = old.getLong(PriceProcessConst.ENTRYID);
            String rowKey = QuoteLogHelper.generateUniqueKey(old.getLong(PriceProcessConst.BILLID), oldEntryId);
            // Only stored processes whose entity and row key both match a new info are deleted.
            // Other processes on the same bills stay.
            if (infoMap.containsKey(old.getString(PriceProcessConst.QUOTEENTITY) + "#" + rowKey)) {
                oldIds.add(old.get(PriceProcessConst.ID));
            }
        }
        if (!oldIds.isEmpty()) {
            // Deletes by collected ids in one call. When nothing matched, no delete is issued.
            DeleteServiceHelper.delete(ENTITY_PRICINGPROCESS, new QFilter[]{new QFilter(PriceProcessConst.ID, "in", oldIds)});
        }
    }

    /**
     * 转换为定价过程数据包
     */
    private DynamicObject toPricingProcess() {
        // References are set by id through the _id suffix. A null entry id, used for header-level
        // pricing, is stored as 0.
        DynamicObject process = BusinessDataServiceHelper.newDynamicObject(ENTITY_PRICINGPROCESS);
        process.set(PriceProcessConst.ORG + "_id", org);
        process.set(PriceProcessConst.BILLID, billId);
        process.set(PriceProcessConst.ENTRYID, entryId == null ? Long.valueOf(0L) : entryId);
        process.set(PriceProcessConst.QUOTEENTITY + "_id", quoteEntity);
        process.set(PriceProcessConst.CALSTRATEGY + "_id", calStrategy);
        process.set(PriceProcessConst.QUOTESTRATEGY + "_id", quoteStrategy);

        // Adds one factor row per CalFactor in list order, copying each value as held, nulls
        // included.
        DynamicObjectCollection factors = process.getDynamicObjectCollection(PriceProcessConst.FACTOR);
        for (CalFactor factor : calFactorList) {
            DynamicObject row = factors.addNew();
            row.set(PriceProcessConst.QUOTESCHEMEGROUP + "_id", factor.quoteSchemeGroup);
            row.set(PriceProcessConst.REQUIRED, factor.required);
            row.set(PriceProcessConst.PRICE, factor.price);
            row.set(PriceProcessConst.RESULT, factor.result);
            row.set(PriceProcessConst.FEATUREVALUE, factor.configuredValue);
            row.set(PriceProcessConst.QUOTESUCCESS, factor.quoteSuccess);
        }

        // Adds one formula row per CalFormula in list order. processFactor is set by id.
        DynamicObjectCollection formulas = process.getDynamicObjectCollection(PriceProcessConst.CALFORMULA);
        for (CalFormula formula : calFormulaList) {
            DynamicObject row = formulas.addNew();
            row.set(PriceProcessConst.FORMULA, formula.formula);
            row.set(PriceProcessConst.FORMULADES, formula.formulaDes);
            row.set(PriceProcessConst.PROCESSFACTOR + "_id", formula.processFactor);
            row.set(PriceProcessConst.QUOTESIGN, formula.quoteSign);
            row.set(PriceProcessConst.QUOTESIGNNAME, formula.quoteSignName);
            row.set(PriceProcessConst.FORMULADESCRIPTION, formula.formulaDescription);
            row.set(PriceProcessConst.PRICERESULT, formula.priceResult);
            row.set(PriceProcessConst.CALRESULT, formula.calResult);
        }
        return process;
    }

    public void setQuoteStrategy(long quoteStrategy) {
        this.quoteStrategy = quoteStrategy;
    }

    public void setCalStrategy(Long calStrategy) {
        this.calStrategy = calStrategy;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public Long getEntryId() {
        return entryId;
    }

    public void setEntryId(Long entryId) {
        this.entryId = entryId;
    }

    public void setQuoteEntity(String quoteEntity) {
        this.quoteEntity = quoteEntity;
    }

    public void setOrg(Long org) {
        this.org = org;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns the live list. There is no setter, so factors are added to it directly.
     */
    public List<CalFactor> getCalFactorList() {
        return calFactorList;
    }

    /**
     * Returns the live list. Formulas are added to it directly.
     */
    public List<CalFormula> getCalFormulaList() {
        return calFormulaList;
    }

    /**
     * 定价过程因子分录（factor）
     */
    public static class CalFactor {

        private Long quoteSchemeGroup;

        private String quoteSuccess;

        private boolean required;

        private BigDecimal price;

        private String result;

        private String configuredValue;

        /**
         * Private: created through AdvancedPricingProInfo.createCalFactor or copy.
         */
        private CalFactor() {
        }

        public void setQuoteSchemeGroup(Long quoteSchemeGroup) {
            this.quoteSchemeGroup = quoteSchemeGroup;
        }

        public void setQuoteSuccess(String quoteSuccess) {
            this.quoteSuccess = quoteSuccess;
        }

        public void setRequired(boolean required) {
            this.required = required;
        }

        public void setPrice(BigDecimal price) {
            this.price = price;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setConfiguredValue(String configuredValue) {
            this.configuredValue = configuredValue;
        }

        /**
         * 复制因子，用于按特征值拆分多行
         */
        public CalFactor copy() {
            // Field-by-field copy, so later setters on the copy leave the original unchanged.
            CalFactor copy = new CalFactor();
            copy.quoteSchemeGroup = quoteSchemeGroup;
            copy.quoteSuccess = quoteSuccess;
            copy.required = required;
            copy.price = price;
            copy.result = result;
            copy.configuredValue = configuredValue;
            return copy;
        }
    }

    /**
     * 定价过程计算公式分录（calformula）
     */
    public static class CalFormula {

        private String formula;

        private String formulaDes;

        private Long processFactor;

        private String quoteSign;

        private String quoteSignName;

        private String formulaDescription;

        private BigDecimal priceResult;

        private String calResult;

        /**
         * Private: created through AdvancedPricingProInfo.createCalFormula.
         */
        private CalFormula() {
        }

        public void setFormula(String formula) {
            this.formula = formula;
        }

        public void setFormulaDes(String formulaDes) {
            this.formulaDes = formulaDes;
        }

        public void setProcessFactor(Long processFactor) {
            this.processFactor = processFactor;
        }

        public void setQuoteSign(String quoteSign) {
            this.quoteSign = quoteSign;
        }

        public void setQuoteSignName(String quoteSignName) {
            this.quoteSignName = quoteSignName;
        }

        public void setFormulaDescription(String formulaDescription) {
            this.formulaDescription = formulaDescription;
        }

        public void setPriceResult(BigDecimal priceResult) {
            this.priceResult = priceResult;
        }

        public void setCalResult(String calResult) {
            this.calResult = calResult;
        }
    }
}
