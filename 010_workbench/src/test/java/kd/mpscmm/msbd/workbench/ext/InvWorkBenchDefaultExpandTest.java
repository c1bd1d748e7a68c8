/*
 * Seeds an inventory organization with one warehouse, two materials, an operator group, warehouse
 * operators and operator-material rules. It also seeds a task service configuration that creates
 * one workbench task per purchase inbound entry on audit. The test calls the task creation service
 * for bill 1001 and reads the created tasks ordered by source entry id. It checks the business
 * user and group assigned to each of the three entries.
 */
package kd.mpscmm.msbd.workbench.ext;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 库存域工作台扩展：003 的任务生成服务按分录生成入库待办时，按仓库与物料（或物料分类的业务组）取业务员和业务组；
 * 分录没有仓库时取不到。
 */
class InvWorkBenchDefaultExpandTest {

    /**
     * Rule 95 ties material 41 directly to operator 82, and rule 96 ties material group 51, which
     * holds material 42, to operator group 71. Entries 2001 and 2002 are in warehouse 31; 2003 has
     * none.
     */
    private static final String DATA = """
        {"data": {
          "bos_org": [{"id": 100, "number": "O1", "name": "库存组织"}],
          "bd_warehouse": [{"id": 31, "number": "W1", "name": "原料仓"}],
          "bd_material": [{"id": 41, "number": "M1", "name": "螺栓"}, {"id": 42, "number": "M2", "name": "螺母"}],
          "bd_materialinventoryinfo": [{"id": 41, "number": "M1", "name": "螺栓", "masterid": 41},
                                       {"id": 42, "number": "M2", "name": "螺母", "masterid": 42}],
          "bd_materialgroup": [{"id": 51, "number": "G1", "name": "紧固件"}],
          "bd_materialgroupdetail": [{"id": 52, "material": 42, "group": 51}],
          "bd_operatorgroup": [{"id": 71, "number": "OG1", "name": "仓管组",
                                "entryentity": [{"id": 81, "operatorname": "张三"}, {"id": 82, "operatorname": "李四"}]}],
          "bd_operator": [{"id": 81, "number": "OP1", "name": "张三", "opergrpnumber": "OG1", "invalid": false},
                          {"id": 82, "number": "OP2", "name": "李四", "opergrpnumber": "OG1", "invalid": false}],
          "im_warehousesetup": [{"id": 91, "org": 100, "warehouse": 31, "operatorentity": [{"operatoruser": 81}, {"operatoruser": 82}]}],
          "im_invoperatormat": [{"id": 95, "org": 100, "material": 41, "controldimension": "OPER_MATER", "operator": 82},
                                {"id": 96, "org": 100, "materialgroup": 51, "controldimension": "OPERGRP_MATERGRP", "operatorgroup": 71}],
          "msbd_wb_domain": [{"id": 11, "number": "IM", "name": "库存"}],
          "msbd_wb_taskservice": [{"id": 1931298209213604864, "number": "TaskCreate", "name": "任务生成"}],
          "msbd_wb_taskclassify": [{"id": 501, "number": "T01", "name": "入库上架", "domain": 11}],
          "bos_entityobject": [{"id": "im_purinbill", "number": "im_purinbill", "name": "采购入库单"}],
          "msbd_task_service_conf": [{"id": 601, "number": "C1", "name": "入库审核生成任务", "group": 1931298209213604864,
              "billobj": "im_purinbill", "billoperation": "audit", "taskservicegroup": 501, "gentaskbyentry": true,
              "entrykey": "billentry", "bizorg": "org", "enable": "1"}],
          "im_purinbill": [{"id": 1001, "billno": "PI-1", "org": 100, "billentry": [
              {"id": 2001, "material": 41, "warehouse": 31, "qty": 5},
              {"id": 2002, "material": 42, "warehouse": 31, "qty": 3},
              {"id": 2003, "material": 42, "qty": 1}]}]}}""";

    @BeforeEach
    void saveData() {
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @Test
    void entryTasksGetOperatorByWarehouseAndMaterial() {
        // Calls the service by app, service name and method, passing bill 1001 with the entity and
        // operation that configuration 601 listens for.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "WorkBenchTaskCreateService", "addWbTask",
            Arrays.<Object>asList(1001L), "im_purinbill", "audit");
        List<String> got = new ArrayList<>();
        // Sorting on srcentryid fixes the order as 2001, 2002, 2003 whatever order the tasks were
        // created in.
        for (DynamicObject t : QueryServiceHelper.query("msbd_wb_task_manage", "srcentryid,bizuser.number,bizgroup.number",
            null, "srcentryid")) {
            // A missing user or group concatenates as the text null, which is how the entry
            // without a warehouse reads.
            got.add(t.getLong("srcentryid") + ":" + t.getString("bizuser.number") + "/" + t.getString("bizgroup.number"));
        }
        // 物料 M1 由业务员 OP2 负责；M2 的物料分类由业务组 OG1 负责，取组内第一个；没有仓库的分录取不到
        assertEquals(List.of("2001:OP2/OG1", "2002:OP1/OG1", "2003:null/null"), got);
    }
}
