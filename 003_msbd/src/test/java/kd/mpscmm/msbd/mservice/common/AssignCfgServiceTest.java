/*
 * Exercises the assignment-configuration service end to end. Before each test the in-memory
 * Database is cleared and the JSON scenario is loaded through ScenarioRunner. Each test then loads
 * sales order 11 and calls triggerByOperation or triggerByField by name through
 * DispatchServiceHelper. The fixture holds two sm_salorder configurations with a submit rule on
 * billentry.taxrate: 501 has enable 1 and value 13, and 502 has enable 0 and value 99. The
 * assertions expect 13. Rule 501 also targets nosuchfield, and the submit call must still
 * complete.
 */
package kd.mpscmm.msbd.mservice.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 单据取值配置服务：按操作、按字段触发 msbd_assigncfg 的取值规则，经 DispatchServiceHelper 调用。
 */
class AssignCfgServiceTest {

    /**
     * Scenario data. It is parsed with Feature.OrderedField, which keeps keys in written order, so
     * base data such as bos_org and bd_material comes ahead of the configurations and the bill
     * that refer to it by number. Rows with triggertype A carry an operationkey. The triggertype B
     * row carries a triggerfield instead.
     */
    private static final String DATA = "{\"context\": {\"userId\": 1, \"orgId\": 100}, \"data\": {"
        + "\"bos_org\": [{\"id\": 100, \"number\": \"O1\", \"name\": \"org\"}],"
        + "\"bd_material\": [{\"id\": 1, \"number\": \"M1\", \"name\": \"Bolt\"}],"
        + "\"msbd_assigncfg\": ["
        + "  {\"id\": 501, \"number\": \"AC-1\", \"status\": \"C\", \"enable\": \"1\", \"billentity\": \"sm_salorder\","
        + "   \"entryentity\": ["
        + "    {\"triggertype\": \"A\", \"operationkey\": \"submit\", \"targetfield\": \"billentry.taxrate\","
        + "     \"valuetype\": \"A\", \"fixedvalue\": \"13\"},"
        + "    {\"triggertype\": \"A\", \"operationkey\": \"submit\", \"targetfield\": \"nosuchfield\","
        + "     \"valuetype\": \"A\", \"fixedvalue\": \"x\"},"
        + "    {\"triggertype\": \"B\", \"triggerfield\": \"biztime\", \"targetfield\": \"billentry.baseqty\","
        + "     \"valuetype\": \"B\", \"sourcefield\": \"billentry.qty\"}]},"
        + "  {\"id\": 502, \"number\": \"AC-2\", \"status\": \"C\", \"enable\": \"0\", \"billentity\": \"sm_salorder\","
        + "   \"entryentity\": [{\"triggertype\": \"A\", \"operationkey\": \"submit\","
        + "    \"targetfield\": \"billentry.taxrate\", \"valuetype\": \"A\", \"fixedvalue\": \"99\"}]}],"
        + "\"sm_salorder\": ["
        + "  {\"id\": 11, \"billno\": \"SO-1\", \"org\": {\"number\": \"O1\"}, \"billentry\": ["
        + "    {\"id\": 111, \"material\": {\"number\": \"M1\"}, \"qty\": 2},"
        + "    {\"id\": 112, \"material\": {\"number\": \"M1\"}, \"qty\": 5}]}]}}";

    @BeforeEach
    void saveData() {
        // Every test starts from the same fixture, and setup fails unless ScenarioRunner.run
        // returns 0.
        Database.clear();
        assertEquals(0, ScenarioRunner.run(JSON.parseObject(DATA, Feature.OrderedField)));
    }

    private static DynamicObject bill() {
        // Loads a new copy of bill 11 on every call. The operation test expects taxrate 0 on a
        // copy loaded after the submit call, so triggerByOperation only writes into the objects
        // passed to it and does not save them.
        return BusinessDataServiceHelper.loadSingle(11L, "sm_salorder");
    }

    @Test
    void triggerByOperationAssignsFixedValues() {
        DynamicObject bill = bill();
        // The target billentry.taxrate is an entry field, so both entry rows of the passed bill
        // receive 13. The assertions read that same object without reloading it.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "AssignCfgService", "triggerByOperation",
            "sm_salorder", new DynamicObject[] {bill}, "submit");
        for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
            // compareTo ignores BigDecimal scale, so 13 and 13.00 both count as equal here.
            assertEquals(0, new BigDecimal("13").compareTo(row.getBigDecimal("taxrate")));
        }
        // 没有规则的操作：不赋值
        DynamicObject other = bill();
        // No configuration has a rule for the audit operation, so the new copy keeps its stored
        // taxrate of zero.
        DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "AssignCfgService", "triggerByOperation",
            "sm_salorder", new DynamicObject[] {other}, "audit");
        assertEquals(0, BigDecimal.ZERO.compareTo(other.getDynamicObjectCollection("billentry").get(0)
            .getBigDecimal("taxrate")));
    }

    @Test
    @SuppressWarnings("unchecked")
    void triggerByFieldReturnsValues() {
        DynamicObject bill = bill();
        // The whole bill is passed as the row that holds the header field biztime. The result maps
        // each affected data row to its field-to-value pairs. The only B rule copies billentry.qty
        // into billentry.baseqty, so both entry rows appear as keys.
        Map<DynamicObject, Map<String, Object>> values = (Map<DynamicObject, Map<String, Object>>)
            DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "AssignCfgService", "triggerByField",
                "sm_salorder", bill, "biztime");
        assertEquals(2, values.size());
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(1);
        // Looking up the second entry of the passed bill (qty 5) gives baseqty 5, taken from that
        // row's own qty.
        assertEquals(0, new BigDecimal("5").compareTo((BigDecimal) values.get(row).get("baseqty")));
        // billno triggers no rule, and the result is an empty map; calling isEmpty would throw on
        // null.
        assertTrue(((Map<?, ?>) DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "AssignCfgService",
            "triggerByField", "sm_salorder", bill, "billno")).isEmpty());
    }
}
