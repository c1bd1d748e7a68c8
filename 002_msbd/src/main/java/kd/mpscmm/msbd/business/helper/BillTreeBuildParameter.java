/*
 * Subclasses the platform botp tree-build parameter only to give this package its own type, and
 * passes the main entity type straight to the parent constructor.
 */
package kd.mpscmm.msbd.business.helper;

import kd.bos.entity.MainEntityType;

/**
 * 单据字段树的构建参数（{@link EntityParseHelper#buildBillTreeNodes}）。
 * 与平台 botp 的构建参数相同，缺省取全部实体的全部字段。
 */
public class BillTreeBuildParameter extends kd.bos.designer.botp.BillTreeBuildParameter {

    public BillTreeBuildParameter(MainEntityType mainType) {
        super(mainType);
    }
}
