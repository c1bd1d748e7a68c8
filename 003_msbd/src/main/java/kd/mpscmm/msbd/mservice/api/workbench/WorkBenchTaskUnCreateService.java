/*
 * Contract for removing workbench tasks of a bill type for the given bills.
 */
package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;

/**
 * 工作台待办，已办：删除对应类型的待办或已办
 */
public interface WorkBenchTaskUnCreateService {

    void removeWbTask(List<Object> billIds, String billType, String operationKey);

}
