/* Stand-in for the Kingdee Cosmic platform: ConditionValidator. */
package kd.bos.service.operation.validate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.host.AlgoExpr;

/**
 * Validates by the condition of a ConditionValidation (getValidation(): expression, message, level): a data entity
 * whose head values make the expression false gets the message.
 */
public class ConditionValidator extends AbstractValidator {
    @Override
    public void validate() {
        Map<String, Object> v = getValidation();
        Object expr = v.get("expression");
        if (expr == null || String.valueOf(expr).trim().isEmpty()) {
            return;
        }
        AlgoExpr e = AlgoExpr.parse(String.valueOf(expr));
        for (ExtendedDataEntity ext : dataEntities) {
            DynamicObject o = ext.getDataEntity();
            Object ok = AlgoExpr.evalFormula(e, name -> o.containsProperty(name) ? o.get(name) : null);
            if (!AlgoExpr.truth(ok)) {
                Object msg = v.get("message") != null ? v.get("message") : v.get("description");
                ErrorLevel level = "Warning".equalsIgnoreCase(String.valueOf(v.get("level"))) ? ErrorLevel.Warning
                        : ErrorLevel.Error;
                addMessage(ext, String.valueOf(msg), level);
            }
        }
    }
}
