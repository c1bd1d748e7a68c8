/*
 * Blocks making batch change detail rows valid when a targeted row is already valid. Targeted rows
 * come from the comma-separated "selectRows" option variable, which holds entry primary keys. When
 * that variable is absent or blank, every row of every bill is checked. Each offending bill
 * receives one error message.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.enums.BatChangeStatusEnum;

public class BatXBillTplValidValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 选择的数据行
        Map<String, String> variables = this.getOption().getVariables();
        // The empty default makes the blank check below leave entryPks empty, which means no
        // selection and so all rows.
        String selectRows = "";
        if (variables != null && variables.containsKey("selectRows")) {
            selectRows = this.getOption().getVariableValue("selectRows");
        }

        Set<String> entryPks = new HashSet<>();
        if (StringUtils.isNotBlank(selectRows)) {
            // For example "101,102" yields the set {"101","102"}; keys stay strings, so row keys
            // are compared as text.
            entryPks = new HashSet<>(Arrays.asList(selectRows.split(",")));
        }

        // 检查变更明细行
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entrys.size(); i++) {
                DynamicObject entry = (DynamicObject) entrys.get(i);
                // An empty set means no selection, so every row qualifies. Otherwise the row key
                // is turned to text with String.valueOf before the lookup.
                if ((entryPks.size() == 0 || entryPks.contains(String.valueOf(entry.getPkValue())))
                        && BatChangeStatusEnum.VALID.getValue().equals(entry.getString("changestatus"))) {
                    String errorMsg = ResManager.loadKDString("存在变更明细行变更状态为已生效，无法生效。","BatXBillTplValidValidator_0",
                            "mpscmm-msbd-changemodel");
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                    // Only the first matching row per bill is reported.
                    break;
                }
            }
        }
    }
}
