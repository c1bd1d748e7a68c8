package kd.mpscmm.msbd.workbench.enums;

/**
 * @description: cacheCount错误编码
 **/
public enum CountErrorCode {

    /**
     * 提示具体错误，什么原因消息场景：引用的方案已经删除，暂不计算，引用的实体已经删除，暂不计算消息级别：失败
     */
    SCHEMEDELETE

}
