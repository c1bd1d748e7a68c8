/* Stand-in for the Kingdee Cosmic platform: ConvertOperationResult (the target bills a push built, kept in
   memory, not saved). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private String ruleId;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    /** The built target bills (the host adds them). */
    public List<DynamicObject> getTargetObjects() {
        return targets;
    }

    /** The target bills; the loader fills their referenced data (basedata) first. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], MainEntityType> refLoader,
            MainEntityType targetType) {
        if (refLoader != null && !targets.isEmpty()) {
            refLoader.accept(targets.toArray(), targetType);
        }
        return new ArrayList<>(targets);
    }

    @Override
    public String toString() {
        return "ConvertOperationResult{success=" + success + ", message=" + message + ", targets=" + targets.size()
                + ", reports=" + billReports + "}";
    }
}
