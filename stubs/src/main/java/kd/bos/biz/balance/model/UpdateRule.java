/* Stand-in for the Kingdee Cosmic platform: UpdateRule (how a bill updates a balance table). */
package kd.bos.biz.balance.model;

import java.util.HashSet;
import java.util.Set;

public class UpdateRule {
    private final String balanceNo;
    private String entityNumber;
    private final String entryName;
    private final Set<String> forwardOps = new HashSet<>();

    public UpdateRule(String balanceNo, String entryName, Set<String> forwardOps) {
        this.balanceNo = balanceNo;
        this.entryName = entryName;
        if (forwardOps != null) {
            this.forwardOps.addAll(forwardOps);
        }
    }

    public String getBalanceNo() {
        return balanceNo;
    }

    /** The bill entity (or entities, separated by ",") the rule applies to. */
    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntryName() {
        return entryName;
    }

    public BalanceTB getBalanceTB() {
        return BalanceTB.getBalanceTB(balanceNo);
    }

    /** Whether the operation updates the balance forward (e.g. audit), not back (unaudit). */
    public boolean isForwardOp(String op) {
        return forwardOps.contains(op);
    }
}
