/*
 * Contract for marking workbench pending tasks as done, returning a result map per call.
 */
package kd.mpscmm.msbd.mservice.api.workbench;

import java.util.List;
import java.util.Map;

/**
 * 工作台待办，已办：标记待办为已办
 */
public interface WorkBenchTaskCompleteService {

    Map<String, Object> completeWbTask(List<Map<String, String>> taskData, String billType, long taskId);
}
