/* Stand-in for the Kingdee Cosmic platform: ValidateResult. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

/** The messages of one validator. */
public class ValidateResult {
    private String validatorKey;
    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public String getValidatorKey() {
        return validatorKey;
    }

    public void setValidatorKey(String validatorKey) {
        this.validatorKey = validatorKey;
    }

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
    }

    public boolean isSuccess() {
        return allErrorInfo.stream().noneMatch(i -> i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError);
    }
}
