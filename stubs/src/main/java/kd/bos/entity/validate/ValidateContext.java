/* Stand-in for the Kingdee Cosmic platform: ValidateContext. */
package kd.bos.entity.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;
    private final String operateKey;
    private final OperateOption option;
    private final ValidateResultCollection validateResults;

    public ValidateContext(MainEntityType subEntityType, String operateKey, OperateOption option,
            ValidateResultCollection validateResults) {
        this.subEntityType = subEntityType;
        this.operateKey = operateKey;
        this.option = option;
        this.validateResults = validateResults;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public ValidateResultCollection getValidateResults() {
        return validateResults;
    }
}
