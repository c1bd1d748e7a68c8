package kd.mpscmm.msbd.reserve.business.strategy.result;

/**
 * 预留结果类型
 */
public enum ReserveResultType {
    /**
     * 预留失败
     */
    Failed,
    /**
     * 预留至只要有预留数量即可
     */
    PartSuccess,
    /**
     * 预留成功类型
     * 1. 库存足够，全部预留到需求
     */
    FullSuccess

}
