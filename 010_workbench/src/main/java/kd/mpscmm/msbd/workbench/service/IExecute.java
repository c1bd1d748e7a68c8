/*
 * Declares a single no-argument action that implementations carry out through execute.
 */
package kd.mpscmm.msbd.workbench.service;

/**
 * @Description: 执行接口
 */
public interface IExecute {
    void execute();
}
