/*
 * Checks each bill handed to the validator and attaches error-level messages to it instead of
 * throwing, so all problems in a bill are reported together. A first pass walks the scheme-sort
 * and calculation-sort entry rows and flags any row that has a scheme or strategy chosen but no
 * price-termination description. A second pass checks bill-level rules: precondition entries are
 * required when the isnewmode flag is set, and at least one of the two sort entry collections must
 * have rows.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

public class QuoteStrategySubmitValidator extends AbstractValidator {

    @Override
    public void validate() {
        //终止类型未录入提示
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            if (entries != null && entries.size() > 0) {
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = entries.get(i);
                    DynamicObject scheme = entry.getDynamicObject("quotescheme");
                    // Rows with no scheme selected are skipped, so blank rows never need a
                    // termination value.
                    if (scheme != null){
                        String termination = entry.getString("terminationsigndesc");
                        if (StringUtils.isEmpty(termination)){
                            // The index is shown 1-based to match the grid, e.g. the third row (i
                            // = 2) is reported as row 3.
                            String msg = String.format(ResManager.loadKDString("请录入“方案排序“分录”第%s行：“取到价格终止“。", "QuoteStrategySubmitValidator_0", "mpscmm-msbd-pricemodel", new Object[0]),i + 1);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
            }

            //计算排序
            DynamicObjectCollection calEntries = bill.getDynamicObjectCollection("calentry");
            if (calEntries != null && calEntries.size() > 0) {
                for (int i = 0; i < calEntries.size(); i++) {
                    DynamicObject entry = calEntries.get(i);
                    DynamicObject calStrategy = entry.getDynamicObject("calstrategy");
                    // Same rule as the scheme-sort rows, applied to the calculation entries and
                    // their own termination field.
                    if (calStrategy != null) {
                        String termination = entry.getString("quotetermsigndesc");
                        if (StringUtils.isEmpty(termination)) {
                            String msg = String.format(ResManager.loadKDString("请录入“计算排序“分录”第%s行：“取到价格终止“。", "QuoteStrategySubmitValidator_1", "mpscmm-msbd-pricemodel", new Object[0]), i + 1);
                            this.addMessage(data, msg, ErrorLevel.Error);
                        }
                    }
                }
            }
        }

        // This second pass adds its messages to the same data entities, so a bill can collect
        // row-level and bill-level errors at once.
        for (ExtendedDataEntity strategy : dataEntities) {
            DynamicObject bill = strategy.getDataEntity();
            DynamicObjectCollection entryEntity = bill.getDynamicObjectCollection("entryentity");
            DynamicObjectCollection calEntry = bill.getDynamicObjectCollection("calentry");
            DynamicObjectCollection conditionEntry = bill.getDynamicObjectCollection("conditionentryentity");
            //维度模式前置条件必录
            if (isDimensionMode(bill) && conditionEntry.size() <= 0){
                this.addMessage(strategy, ResManager.loadKDString("请录入“前置条件”。", "QuoteStrategySubmitValidator_4", "mpscmm-msbd-pricemodel", new Object[0]),ErrorLevel.Error);
            }
            String name = bill.getDataEntityType().getName();
            // One non-empty collection is enough; the error fires only when both have zero rows.
            if (entryEntity.size() <= 0 && calEntry.size() <= 0) {
                //方案排序必录提示
                if ("pm_quotestrategy".equals(name)) {
                    this.addMessage(strategy, ResManager.loadKDString("请录入方案排序。", "QuoteStrategySubmitValidator_2", "mpscmm-msbd-pricemodel", new Object[0]), ErrorLevel.Error);
                } else {
                    //方案排序和计算排序任录其一
                    this.addMessage(strategy, ResManager.loadKDString("请录入“方案排序”或“计算排序”。", "QuoteStrategySubmitValidator_3", "mpscmm-msbd-pricemodel", new Object[0]),ErrorLevel.Error);
                }
            }
        }
    }

    /**
     * 判断是否为维度模式
     */
    private boolean isDimensionMode(DynamicObject bill){
        // Reads the isnewmode boolean straight from the bill.
        return bill.getBoolean("isnewmode");
    }
}
