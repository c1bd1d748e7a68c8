/*
 * Loads a task classification, clears its relation-create flag and runs save. Classification 501
 * is used by enabled config 601, so it must be rejected with a validation error. 502 is used by no
 * config, so it must save.
 */
package kd.mpscmm.msbd.workbench.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * 任务分类保存：被启用的任务服务配置引用的分类不能取消“关联创建”，未被引用的可以。
 */
class TaskClassificationSaveOpTest {

    /**
     * Config 601 is enabled and has 501 as its task service group. No config refers to 502.
     */
    private static final String DATA = """
        {"data": {
          "msbd_wb_taskclassify": [{"id": 501, "number": "T01", "name": "发货任务", "isrelationcreate": true},
                                   {"id": 502, "number": "T02", "name": "盘点任务", "isrelationcreate": true}],
          "msbd_task_service_conf": [{"id": 601, "number": "C1", "name": "审核生成", "taskservicegroup": 501,
                                      "enable": "1", "billoperation": "audit"}]}}""";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    /**
     * Returns the result without asserting, so callers can check both success and failure.
     */
    private static OperationResult saveWithoutRelation(long id) {
        DynamicObject o = BusinessDataServiceHelper.loadSingle(id, "msbd_wb_taskclassify");
        o.set("isrelationcreate", false);
        return OperationServiceHelper.executeOperate("save", "msbd_wb_taskclassify", new DynamicObject[] {o},
            OperateOption.create());
    }

    @Test
    void referencedClassificationKeepsRelationCreate() {
        OperationResult used = saveWithoutRelation(501L);
        assertFalse(used.isSuccess());
        assertEquals("任务分类已被启用的任务服务配置引用，不能取消“关联创建”。",
            used.getValidateResult().getValidateErrors().get(0).getAllErrorInfo().get(0).getMessage());
        // The rejected save leaves the stored flag true.
        assertTrue(BusinessDataServiceHelper.loadSingle(501L, "msbd_wb_taskclassify").getBoolean("isrelationcreate"));

        // The same change on the unreferenced 502 succeeds and is stored.
        assertTrue(saveWithoutRelation(502L).isSuccess());
        assertFalse(BusinessDataServiceHelper.loadSingle(502L, "msbd_wb_taskclassify").getBoolean("isrelationcreate"));
    }
}
