/*
 * Serializable pair holding an operator record and an operator-group record for a workbench to-do
 * item. The no-argument constructor leaves both null, which the IWorkBenchPlugin default
 * implementation returns to mean that neither could be determined.
 */
package kd.sdk.mpscmm.msbd.expoint.workbench;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 工作台待办的业务员（bd_operator）和业务组（bd_operatorgroup）
 */
public class BizOperatorAndGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    // 业务员
    private DynamicObject operator;

    // 业务组
    private DynamicObject group;

    public BizOperatorAndGroup() {
    }

    public BizOperatorAndGroup(DynamicObject operator, DynamicObject group) {
        this.operator = operator;
        this.group = group;
    }

    public DynamicObject getOperator() {
        return operator;
    }

    public void setOperator(DynamicObject operator) {
        this.operator = operator;
    }

    public DynamicObject getGroup() {
        return group;
    }

    public void setGroup(DynamicObject group) {
        this.group = group;
    }
}
