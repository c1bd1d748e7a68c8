/* Stand-in for the Kingdee Cosmic platform: UpdateCtx (the bills and operation of a balance update). */
package kd.bos.biz.balance.model;

import java.util.LinkedHashSet;
import java.util.Set;

public class UpdateCtx {
    private final String entityNumber;
    private final String op;
    private final Set<Object> billIds = new LinkedHashSet<>();

    public UpdateCtx(String entityNumber, String op, Set<Object> billIds) {
        this.entityNumber = entityNumber;
        this.op = op;
        if (billIds != null) {
            this.billIds.addAll(billIds);
        }
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getOp() {
        return op;
    }

    public Set<Object> getBillIds() {
        return billIds;
    }
}
