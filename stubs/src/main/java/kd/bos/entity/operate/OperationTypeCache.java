/* Stand-in for the Kingdee Cosmic platform: OperationTypeCache. */
package kd.bos.entity.operate;

import java.util.Set;

public class OperationTypeCache {
    private static final Set<String> ENTITY_OPS = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "enable", "disable", "donothing", "new", "modify", "copy", "close", "unclose");

    /** Whether the operation type works on the entity's data (server-side), as opposed to a form-only action. */
    public static boolean isEntityOperation(String opType) {
        return opType != null && ENTITY_OPS.contains(opType.toLowerCase());
    }
}
