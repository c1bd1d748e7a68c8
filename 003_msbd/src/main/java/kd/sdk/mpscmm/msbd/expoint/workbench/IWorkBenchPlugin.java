package kd.sdk.mpscmm.msbd.expoint.workbench;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 面向企业工作台扩展（扩展场景 MPSCMM_MSBD_WORKBENCH）。
 * 生成工作台待办时由 WorkBenchTaskCreateServiceImpl 通过 PluginProxy 调用，确定待办的业务员和业务组。
 */
public interface IWorkBenchPlugin {

    /**
     * 获取待办的业务员和业务组
     *
     * @param bizData        业务单据数据
     * @param entryRowData   分录行数据（按分录生成待办时）
     * @param genTaskByEntry 是否按分录生成待办
     * @return 业务员和业务组，取不到时两者为空
     */
    default BizOperatorAndGroup getBizOperatorAndGroup(DynamicObject bizData, DynamicObject entryRowData,
            boolean genTaskByEntry) {
        return new BizOperatorAndGroup();
    }
}
