/*
 * Declares a single callback that receives a parameter map to open a form.
 */
package kd.mpscmm.msbd.partitiontask.api;

import java.util.Map;

public interface ISubTaskLinkForm {
    //打开子任务关联的表单并回传参数
    void openForm(Map<String, Object> params);
}
