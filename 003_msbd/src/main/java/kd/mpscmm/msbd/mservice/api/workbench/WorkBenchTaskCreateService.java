/*
 * Contract for creating workbench tasks for given bills, bill type and operation.
 */
package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;

/**
 * 工作台待办，已办(若已办存在则不重复创建)
 */
public interface WorkBenchTaskCreateService {

    void addWbTask(List<Object> billIds, String billType, String operationKey);
}
