/* Stand-in for a customer's app: its extension of the data-control extension point MPSCMM_MSBD_DATACONTROL (006),
   which the platform finds from its registration: a scenario switches it on by saving a bos_extplugin row
   {"scene": "MPSCMM_MSBD_DATACONTROL", "classname": "kd.bos.host.example.DataCtrlCaseExample"}. Example only: when a
   scheme is queried by org, the control rows kept with no org (the control entity's field "org" = 0) count for
   every org too. */
package kd.bos.host.example;

import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

public class DataCtrlCaseExample implements IDataCtrlCasePlugin {

    @Override
    public Map<QFilter, QFilterLogic> beforeQuery(String schemeNumber, Map<String, Object> fieldValue) {
        Map<QFilter, QFilterLogic> extra = new HashMap<>();
        if (fieldValue.containsKey("org")) {
            extra.put(new QFilter("org", "=", 0L), QFilterLogic.OR);
        }
        return extra;
    }
}
