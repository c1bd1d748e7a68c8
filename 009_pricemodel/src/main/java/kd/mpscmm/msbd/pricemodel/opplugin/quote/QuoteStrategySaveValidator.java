/*
 * Rejects the save when a precondition description on a strategy's rows is longer than 2000
 * characters. Each scheme row in entryentity has two descriptions checked, and each calentry row
 * has one. Every field over the limit adds its own Error with the row's position, so a single
 * scheme row can produce two messages.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 取价策略保存校验器
 * 
 */
public class QuoteStrategySaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject bill = entity.getDataEntity();
//            校验分录
            DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
            // A missing or empty collection is skipped without error.
            if (entries != null && entries.size() > 0) {
                for (int i = 0; i < entries.size(); i++) {
                    DynamicObject entry = (DynamicObject) entries.get(i);
                    String qu_precondition = entry.getString("qu_preconditiondesc");
                    // The limit is strict: exactly 2000 characters passes and 2001 fails, while
                    // empty or null text is never reported.
                    if (StringUtils.isNotEmpty(qu_precondition) && qu_precondition.length() > 2000) {
                        // Row numbers shown to the user are 1-based, so i = 0 is reported as row
                        // 1.
                        String msg = String.format(ResManager.loadKDString("“方案排序”分录中第%1$s行的取价前置条件设置长度超过指定长度，请修改条件。",
                                "QuoteStrategySaveValidator_0", "mpscmm-msbd-pricemodel"), i+1);
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    }

                    // This field is checked independently of the previous one, so both can be
                    // reported for the same row.
                    String qu_sourcecondition = entry.getString("pricesourceprecondesc");
                    if (StringUtils.isNotEmpty(qu_sourcecondition) && qu_sourcecondition.length() > 2000) {
                        String msg = String.format(ResManager.loadKDString("“方案排序”分录中第%1$s行的价格来源单据前置条件设置长度超过指定长度，请修改条件。",
                                "QuoteStrategySaveValidator_1", "mpscmm-msbd-pricemodel"), i+1);
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    }

                }
            }
//            校验计算排序
            DynamicObjectCollection calEntries = bill.getDynamicObjectCollection("calentry");
            if (calEntries != null && calEntries.size() > 0) {
                // Calculation rows are numbered separately, starting again from 1.
                for (int i = 0; i < calEntries.size(); i++) {
                    DynamicObject entry = (DynamicObject) calEntries.get(i);
                    String qu_precondition = entry.getString("calpreconditiondesc");
                    if (StringUtils.isNotEmpty(qu_precondition) && qu_precondition.length() > 2000) {
                        String msg = String.format(ResManager.loadKDString("“计算排序”分录中第%1$s行的计算策略前置条件设置长度超过指定长度，请修改条件。",
                                "QuoteStrategySaveValidator_2", "mpscmm-msbd-pricemodel"), i+1);
                        this.addMessage(entity, msg, ErrorLevel.Error);
                    }
                }
            }
        }

    }
}
