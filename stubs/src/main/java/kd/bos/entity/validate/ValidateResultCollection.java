/* Stand-in for the Kingdee Cosmic platform: ValidateResultCollection. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidateResultCollection {
    private final List<ValidateResult> validateErrors = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return validateErrors;
    }

    public void addValidateError(String validatorKey, ValidateResult result) {
        result.setValidatorKey(validatorKey);
        validateErrors.add(result);
    }

    public List<IOperateInfo> getAllErrorInfo() {
        List<IOperateInfo> all = new ArrayList<>();
        for (ValidateResult r : validateErrors) {
            all.addAll(r.getAllErrorInfo());
        }
        return all;
    }

    /** Messages of level Error or FatalError. */
    public int errorSize() {
        int n = 0;
        for (IOperateInfo i : getAllErrorInfo()) {
            if (i.getLevel() == ErrorLevel.Error || i.getLevel() == ErrorLevel.FatalError) {
                n++;
            }
        }
        return n;
    }

    public boolean isSuccess() {
        return errorSize() == 0;
    }
}
