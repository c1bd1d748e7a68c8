/*
 * Calls DataCtrlServiceHelper, directly and through the step runner, to check which materials a
 * bill or a scheme input allows. Each test starts from a cleared database loaded with DATA, and
 * the after-each hook unregisters any extension so one test's plugin cannot change another's
 * results. Results come back as a filter, as id-to-boolean maps per bill or per caller key, or as
 * sets under ALLOW_DATA.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.extplugin.PluginProxy;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

/**
 * 数据管控服务：按销售订单组织取可选物料（物料组展开、限制扣除、适用区域、未匹配方案 S1 从表达式 S10&S1 中去掉），
 * 按方案直接传客户（客户组也算），以及扩展点 MPSCMM_MSBD_DATACONTROL 给方案查询追加条件（并且：不取物料 11）、按物料组追加物料。
 */
class DataCtrlServiceHelperTest {

    /**
     * Org 100 holds CM1 (material 11), CM2 (group 21, which holds 12), CM3 (13, LIMIT) and the
     * disabled CM7 (14). Org 200 holds CM5 (13 for customer 41) and CM6 (14 for group 31, which
     * holds customer 42). S10 filters on enable = 1 and S1 has no area filter. Mapping 702 maps
     * only org and material, so the strategy has no value for S1's customer input.
     */
    static final String DATA = """
        {"context": {"userId": 1, "orgId": 100}, "data": {
          "bos_entityobject": [{"id": "msbd_datactrlmodel", "number": "msbd_datactrlmodel", "name": "数据管控模型"},
            {"id": "msbd_cusmaterctrl", "number": "msbd_cusmaterctrl", "name": "客户物料管控"},
            {"id": "sm_salorder", "number": "sm_salorder", "name": "销售订单"}],
          "bos_org": [{"id": 100, "number": "O100", "name": "华东"}, {"id": 200, "number": "O200", "name": "华南"}],
          "bd_customergroup": [{"id": 31, "number": "CG1", "name": "重点客户"}],
          "bd_customer": [{"id": 41, "number": "C41", "name": "甲"}, {"id": 42, "number": "C42", "name": "乙"}],
          "bd_customergroupdetail": [{"id": 51, "customer": 42, "group": 31}],
          "bd_materialgroup": [{"id": 21, "number": "MG21", "name": "紧固件"}],
          "bd_material": [{"id": 11, "number": "M11"}, {"id": 12, "number": "M12"}, {"id": 13, "number": "M13"}, {"id": 14, "number": "M14"}],
          "bd_materialgroupdetail": [{"id": 61, "material": 12, "group": 21}],
          "sbs_billfieldmapping": [
            {"id": 701, "number": "DCM-CTRL", "targetobj": "msbd_datactrlmodel", "sourcebill": "msbd_cusmaterctrl", "isenable": true,
             "colsmap": [{"targetobjcol": "org", "sourcebillcol": "org"}, {"targetobjcol": "material", "sourcebillcol": "material"},
               {"targetobjcol": "materialgroup", "sourcebillcol": "materialgroup"}, {"targetobjcol": "customer", "sourcebillcol": "entryentity.customer"},
               {"targetobjcol": "customergroup", "sourcebillcol": "entryentity.customergroup"}, {"targetobjcol": "controltype", "sourcebillcol": "controltype"}]},
            {"id": 702, "number": "DCM-SO", "targetobj": "msbd_datactrlmodel", "sourcebill": "sm_salorder", "isenable": true,
             "colsmap": [{"targetobjcol": "org", "sourcebillcol": "org"}, {"targetobjcol": "material", "sourcebillcol": "billentry.material"}]}],
          "msbd_cusmaterctrl": [
            {"id": 801, "number": "CM1", "org": 100, "material": 11, "controltype": "ALLOW"},
            {"id": 802, "number": "CM2", "org": 100, "materialgroup": 21, "controltype": "ALLOW"},
            {"id": 803, "number": "CM3", "org": 100, "material": 13, "controltype": "LIMIT"},
            {"id": 805, "number": "CM5", "org": 200, "material": 13, "entryentity": [{"customer": 41}]},
            {"id": 806, "number": "CM6", "org": 200, "material": 14, "entryentity": [{"customergroup": 31}]},
            {"id": 807, "number": "CM7", "org": 100, "material": 14, "enable": "0"}],
          "msbd_datactrlscheme": [
            {"id": 901, "number": "S10", "datactrlentity": "msbd_cusmaterctrl", "entitymapping": 701, "returnobject": "material",
             "areajson_tag": "{\\"filterRow\\": [{\\"fieldName\\": \\"enable\\", \\"compareType\\": \\"=\\", \\"value\\": [{\\"value\\": \\"1\\"}]}]}",
             "entryentity": [{"inputcondition": "org", "outputresult": "material"}, {"inputcondition": "org", "outputresult": "materialgroup"}]},
            {"id": 902, "number": "S1", "datactrlentity": "msbd_cusmaterctrl", "entitymapping": 701, "returnobject": "material",
             "entryentity": [{"inputcondition": "customer", "outputresult": "material"}]}],
          "msbd_datactrlstrategy": [{"id": 951, "number": "ST1", "bizbill": "sm_salorder", "ctrlfield": "billentry.material",
            "billmapping": 702, "entryentity": [{"datactrlscheme": 901, "logic": "&"}, {"datactrlscheme": 902}]}],
          "sm_salorder": [
            {"id": 1001, "billno": "SO-1", "org": 100, "billentry": [{"material": 11}, {"material": 12}, {"material": 13}, {"material": 14}]},
            {"id": 1002, "billno": "SO-2", "org": 200, "billentry": [{"material": 11}, {"material": 14}]}]}}
        """;

    @BeforeEach
    void saveData() {
        Database.clear();
        // Feature.OrderedField keeps keys in document order, and the assertion stops the test if
        // run returns anything but 0.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    @AfterEach
    void noExtension() {
        // Removes the extension registered in schemeByCustomerAndExtensionPoint so later tests run
        // without it.
        PluginProxy.clearRegistered();
    }

    @Test
    void billGetsAllowedMaterialsOfItsOrg() throws Exception {
        Object filter = ScenarioRunner.step(JSON.parseObject("{\"call\": \"kd.mpscmm.msbd.datacontrol.business.helper"
            + ".DataCtrlServiceHelper.getQfilter\", \"args\": [{\"entity\": \"sm_salorder\", \"id\": 1001}, \"billentry.material\"]}"));
        // For SO-1 in org 100, S10 yields 11 from CM1 and 12 through group 21. 13 is LIMIT and CM7
        // fails the enable filter. S1 drops out with no customer input, so the filter is id in
        // [11, 12].
        assertEquals("id in [11, 12]", String.valueOf(((Map<?, ?>) filter).get("property") + " "
            + ((Map<?, ?>) filter).get("cP") + " " + ((Map<?, ?>) filter).get("value")));
        DynamicObject so1 = BusinessDataServiceHelper.loadSingle(1001L, "sm_salorder");
        DynamicObject so2 = BusinessDataServiceHelper.loadSingle(1002L, "sm_salorder");
        assertEquals(Map.of(11L, true, 12L, true, 13L, false, 14L, false), DataCtrlServiceHelper.checkData(so1, "billentry.material"));
        Map<Long, Map<Long, Boolean>> batch = DataCtrlServiceHelper.checkBatchData(new DynamicObject[] {so1, so2}, "billentry.material");
        // SO-2 is in org 200, where S10 finds only 13 and 14 (CM5, CM6), so of its two rows only
        // 14 is allowed.
        assertEquals(Map.of(11L, false, 14L, true), batch.get(1002L));
        // A field other than the strategy's control field, or an empty one, yields null rather
        // than an empty result.
        assertNull(DataCtrlServiceHelper.getQfilter(so1, "billentry.materialmasterid"));
        assertNull(DataCtrlServiceHelper.checkData(so1, ""));
    }

    @Test
    void schemeByCustomerAndExtensionPoint() {
        // Customer 42 is named on no record but belongs to group 31, which CM6 allows with
        // material 14.
        Map<String, Set<Long>> byGroup = DataCtrlServiceHelper.getCtrlDataByScheme(Map.of("S1", Map.of("customer", 42L)), null);
        assertEquals(Set.of(14L), byGroup.get("ALLOW_DATA"));
        // Customer 41 matches CM5 directly, so 13 is allowed, while 14, held only for group 31, is
        // not.
        assertEquals(Map.of(13L, true, 14L, false),
            DataCtrlServiceHelper.checkDataByScheme(Map.of("S1", Map.of("customer", 41L)), Set.of(13L, 14L), null));

        // The AND filter drops CM1 (material 11) from the query. Because S10 also outputs
        // materialgroup, the calculation sees group 21 and the plugin adds 14 even though CM7 is
        // disabled.
        PluginProxy.register("MPSCMM_MSBD_DATACONTROL", new IDataCtrlCasePlugin() {
            @Override
            public Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> fieldValue) {
                return Map.of(new QFilter("material", "!=", 11L), QFilterLogic.AND);
            }

            @Override
            public Map<String, Set<Long>> beforeCalculate(String schemeNumber, Map<String, Set<Long>> keyTypeData) {
                Set<Long> groups = keyTypeData.getOrDefault("materialgroup", Collections.emptySet());
                return groups.contains(21L) ? Map.of("material", Set.of(14L)) : Collections.emptyMap();
            }
        });
        // A TreeSet sorts the ids so the list comparison does not depend on set order.
        List<Long> allowed = List.copyOf(new TreeSet<>(DataCtrlServiceHelper
            .getCtrlDataByScheme(Map.of("S10", Map.of("org", 100L)), null).get("ALLOW_DATA")));
        assertEquals(List.of(12L, 14L), allowed);
    }

    @Test
    void batchSchemeCheckKeepsEachEntrysOwnResult() {
        // Each caller key is checked on its own, so material 11 is allowed under byOrg (CM1 in org
        // 100) and refused under byCustomer, where no record names customer 100.
        Map<Object, Map<Long, Boolean>> batch = DataCtrlServiceHelper.checkBatchDataByScheme(
            Map.of("byOrg", Map.of("S10", Map.of("org", 100L)), "byCustomer", Map.of("S1", Map.of("customer", 100L))),
            Map.of("byOrg", Set.of(11L), "byCustomer", Set.of(11L)), null);
        assertEquals(Map.of(11L, true), batch.get("byOrg"));
        assertEquals(Map.of(11L, false), batch.get("byCustomer"));
    }

    @Test
    void outputResultMissingFromMappingIsSkipped() {
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {"msbd_datactrlscheme": [
              {"id": 903, "number": "S11", "datactrlentity": "msbd_cusmaterctrl", "entitymapping": 701, "returnobject": "material",
               "entryentity": [{"inputcondition": "org", "outputresult": "supplier"}, {"inputcondition": "org", "outputresult": "material"}]}]}}
            """, Feature.OrderedField)));
        // The supplier row has no column in mapping 701 and is skipped, while material still
        // works. With no area filter the disabled CM7 counts, giving 11 and 14. LIMIT keeps 13
        // out, and without a materialgroup output 12 is absent.
        Map<String, Set<Long>> result = DataCtrlServiceHelper.getCtrlDataByScheme(Map.of("S11", Map.of("org", 100L)), null);
        assertEquals(Set.of(11L, 14L), result.get("ALLOW_DATA"));
    }
}
