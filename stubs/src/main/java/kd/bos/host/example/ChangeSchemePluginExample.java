/* Stand-in for the calling app: its change-scheme plug-in, the class a change scheme (plat_changemodel, 005) names in a
   pluginentity.classname row. Example only: it gives the change bill's entry map (the entry "billentry" with its
   toolbar, buttons, change-type and source-row fields) and records each hook the change model calls with the bill
   number it got. Scenario step to read the record: {"call": "kd.bos.host.example.ChangeSchemePluginExample.calls"} */
package kd.bos.host.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ChangeSchemePluginExample {
    private static final Log LOG = LogFactory.getLog(ChangeSchemePluginExample.class);
    /** The hooks called so far: "hook billno". */
    private static final List<String> CALLS = Collections.synchronizedList(new ArrayList<>());
    private static int entryMapAsked;

    public Map<String, Map<String, String>> getXBillEntryAndOp() {
        entryMapAsked++;
        Map<String, String> entry = new HashMap<>();
        entry.put("entity", "billentry");
        entry.put("entry_toolbar", "tbmainentry");
        entry.put("btn_add", "addrow");
        entry.put("btn_delete", "deleterow");
        entry.put("btn_modify", "modifyrow");
        entry.put("changetype", "billentrychangetype");
        entry.put("srcid", "billentrysrcid");
        Map<String, Map<String, String>> map = new HashMap<>();
        map.put("billentry", entry);
        return map;
    }

    public void beforeSrcBillChange(DynamicObject srcBill) {
        record("beforeSrcBillChange", srcBill.getString("billno"));
    }

    public void afterSrcBillChange(DynamicObject srcBill) {
        record("afterSrcBillChange", srcBill.getString("billno"));
    }

    public void beforeXBillSubmit(DynamicObject xBill) {
        record("beforeXBillSubmit", xBill.getString("changebillno"));
    }

    public void afterXBillSubmit(DynamicObject xBill) {
        record("afterXBillSubmit", xBill.getString("changebillno"));
    }

    private static void record(String hook, String billNo) {
        CALLS.add(hook + " " + billNo);
        LOG.info("ChangeSchemePluginExample: " + hook + " " + billNo);
    }

    /** The hooks called since the last read, and how often the entry map was asked for; then forgets them. */
    public static synchronized Map<String, Object> calls() {
        Map<String, Object> out = new HashMap<>();
        out.put("hooks", new ArrayList<>(CALLS));
        out.put("entryMapAsked", entryMapAsked);
        CALLS.clear();
        entryMapAsked = 0;
        return out;
    }
}
