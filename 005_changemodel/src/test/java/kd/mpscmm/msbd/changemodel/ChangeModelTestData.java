/*
 * Shared fixture text and helpers for the change-model tests. load clears the database and the
 * step service state, merges any extra table maps into BASE's data block, and runs the merged
 * scenario once. step runs a single command and returns its output map, and values reads the field
 * values from a form step's output. SCHEME and BILLS are bare table maps, shaped to be passed to
 * load as extras.
 */
package kd.mpscmm.msbd.changemodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.host.ServiceSteps;

/**
 * 变更测试的公共数据：用户、物料（及其采购信息）、单据实体（变更单继承采购合同）、采购合同的变更字段白/黑名单。
 * SCHEME 为采购合同的变更方案（合同金额与分录数量、单价、金额可变更、记日志、可反写），
 * BILLS 为一张已审核的采购合同（两行）和由它生成的变更单（两行“修改”）。各测试先清库再保存。
 */
public final class ChangeModelTestData {

    /**
     * A complete scenario with context. Only its data block receives extras. Whitelist 301 (type
     * A) lists four changeable fields, of which qty is also revisable; list 302 (type B) lists
     * billno.
     */
    public static final String BASE = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_user": [{"id": 1, "number": "u1", "name": "管理员"}],
          "bos_org": [{"id": 100, "number": "O1", "name": "总部"}],
          "bd_material": [{"id": 11, "number": "M1", "name": "螺栓"}, {"id": 12, "number": "M2", "name": "螺母"}],
          "bd_materialpurchaseinfo": [{"id": 11, "number": "M1", "name": "螺栓", "masterid": 11},
            {"id": 12, "number": "M2", "name": "螺母", "masterid": 12}],
          "bos_entityobject": [{"id": "conm_purcontract", "number": "conm_purcontract", "name": "采购合同"},
            {"id": "conm_xpurcontract", "number": "conm_xpurcontract", "name": "采购合同变更单"},
            {"id": "plat_xbilllog", "number": "plat_xbilllog", "name": "变更日志"},
            {"id": "msbd_batxbilltpl", "number": "msbd_batxbilltpl", "name": "批量变更单"}],
          "bos_formmeta": [{"id": "conm_xpurcontract", "number": "conm_xpurcontract", "name": "采购合同变更单",
            "inheritpath": "conm_purcontract", "istemplate": false}],
          "msbd_changewhitelist": [
            {"id": 301, "number": "WL1", "name": "采购合同白名单", "type": "A", "changebill": "conm_purcontract",
             "entryentity": [{"fieldid": "totalamount", "canchange": true}, {"fieldid": "qty", "canchange": true, "canrevise": true},
               {"fieldid": "price", "canchange": true}, {"fieldid": "amount", "canchange": true}]},
            {"id": 302, "number": "BL1", "name": "采购合同黑名单", "type": "B", "changebill": "conm_purcontract",
             "entryentity": [{"fieldid": "billno", "canchange": true}]}]
        }}
        """;

    /**
     * Has no context, only tables. customparameter_tag is a JSON array kept as a string: the text
     * block's \\" becomes \" in the JSON, which parses to a plain quote inside the string.
     * totalamount, qty, price and amount have canlog, canenable and canwriteback. material has
     * canlog and canwriteback but not canenable. billno, org and version carry no flags.
     */
    public static final String SCHEME = """
        {"plat_changemodel": [{"id": 1, "number": "CM1", "name": "采购合同变更", "enable": "1", "changetype": "A",
          "srcbill": "conm_purcontract", "xbill": "conm_xpurcontract", "xbilllog": "plat_xbilllog",
          "updatetype": "manual", "validoptype": "bizvalid",
          "customparameter_tag": "[{\\"name\\":\\"srcattachkey1\\",\\"val\\":\\"attachmentpanel\\"},{\\"name\\":\\"changeattachkey1\\",\\"val\\":\\"attachmentpanel\\"}]",
          "mappingentity": [
            {"targetfield": "billno", "targetfieldname": "单据头.单据编号", "sourcefield": "billno", "sourcefieldname": "单据头.单据编号"},
            {"targetfield": "org", "targetfieldname": "单据头.组织", "sourcefield": "org", "sourcefieldname": "单据头.组织"},
            {"targetfield": "version", "targetfieldname": "单据头.版本号", "sourcefield": "version", "sourcefieldname": "单据头.版本号"},
            {"targetfield": "totalamount", "targetfieldname": "单据头.金额合计", "sourcefield": "totalamount", "sourcefieldname": "单据头.金额合计", "canlog": true, "canenable": true, "canwriteback": true},
            {"targetfield": "material", "targetfieldname": "物料明细.物料", "sourcefield": "material", "sourcefieldname": "物料明细.物料", "canlog": true, "canwriteback": true},
            {"targetfield": "qty", "targetfieldname": "物料明细.数量", "sourcefield": "qty", "sourcefieldname": "物料明细.数量", "canlog": true, "canenable": true, "canwriteback": true},
            {"targetfield": "price", "targetfieldname": "物料明细.单价", "sourcefield": "price", "sourcefieldname": "物料明细.单价", "canlog": true, "canenable": true, "canwriteback": true},
            {"targetfield": "amount", "targetfieldname": "物料明细.金额", "sourcefield": "amount", "sourcefieldname": "物料明细.金额", "canlog": true, "canenable": true, "canwriteback": true}]}]}
        """;

    /**
     * The header total of 150 equals the line amounts 10 × 10 + 5 × 10. The change bill copies the
     * contract, and billentrysrcid links its lines to 1001 and 1002, so both bills start equal and
     * any difference comes from the test.
     */
    public static final String BILLS = """
        {"conm_purcontract": [{"id": 100, "billno": "PC-1", "billstatus": "C", "org": 100, "version": "1", "subversion": "1",
            "changestatus": "A", "totalamount": 150,
            "billentry": [{"id": 1001, "material": 11, "qty": 10, "price": 10, "amount": 100},
                          {"id": 1002, "material": 12, "qty": 5, "price": 10, "amount": 50}]}],
         "conm_xpurcontract": [{"id": 200, "billno": "PC-1", "changebillno": "PC-1_1", "sourcebillid": 100,
            "sourcebillentity": "conm_purcontract", "org": 100, "version": "1", "totalamount": 150, "changestatus": "A", "validstatus": "A",
            "billentry": [{"material": 11, "qty": 10, "price": 10, "amount": 100, "billentrychangetype": "A", "billentrysrcid": 1001},
                          {"material": 12, "qty": 5, "price": 10, "amount": 50, "billentrychangetype": "A", "billentrysrcid": 1002}]}]}
        """;

    private ChangeModelTestData() {
    }

    /** 清库后保存公共数据和给出的其他数据。 */
    public static void load(String... extraData) {
        Database.clear();
        ServiceSteps.reset();
        JSONObject scenario = JSON.parseObject(BASE, Feature.OrderedField);
        // putAll replaces whole tables: an extra naming a table that BASE already has, such as
        // bd_material, replaces that table's rows instead of adding to them. New tables follow
        // BASE's tables in argument order.
        for (String extra : extraData) {
            scenario.getJSONObject("data").putAll(JSON.parseObject(extra, Feature.OrderedField));
        }
        // With no extras, only BASE is loaded; the run must report 0.
        assertEquals(0, ScenarioRunner.run(scenario));
    }

    /** 按启动程序的方式运行一步，返回它打印的内容。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> step(String json) throws Exception {
        // The cast to Map is checked at run time, so this helper suits only commands that return a
        // map; an sql command, whose result is a list, throws ClassCastException here.
        return (Map<String, Object>) ScenarioRunner.step(JSON.parseObject(json, Feature.OrderedField));
    }

    /** 表单步骤返回的字段值。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> values(Map<String, Object> form) {
        // Gives null when the step output has no values entry.
        return (Map<String, Object>) form.get("values");
    }
}
