/* Stand-in for the product-data app (mmc.pdm): proConfigListQueryService. A configured code
   (bd_configuredcode, entry "entryentity": feature (basedata), featurevalue (values separated by ",")) expands
   to its features: {"status": true, "data": [{"<code id>": {"status": true, "featurelist":
   [{"featureid": "<id>", "featurevalue": ["v", ...]}]}}]}. */
package kd.mmc.pdm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ProConfigListQueryService {

    public Map<String, Object> getJsonProdConfigFeatureList(boolean all, List<?> configCodeIds) {
        JSONArray data = new JSONArray();
        if (configCodeIds != null) {
            for (Object id : configCodeIds) {
                DynamicObject code = BusinessDataServiceHelper.loadSingle(id, "bd_configuredcode");
                JSONObject one = new JSONObject();
                JSONObject features = new JSONObject();
                JSONArray list = new JSONArray();
                if (code != null && code.containsProperty("entryentity")) {
                    for (DynamicObject row : code.getDynamicObjectCollection("entryentity")) {
                        DynamicObject feature = row.getDynamicObject("feature");
                        if (feature == null) {
                            continue;
                        }
                        JSONObject f = new JSONObject();
                        f.put("featureid", String.valueOf(feature.getPkValue()));
                        List<String> values = new ArrayList<>();
                        String v = row.getString("featurevalue");
                        if (v != null) {
                            for (String s : v.split(",")) {
                                if (!s.trim().isEmpty()) {
                                    values.add(s.trim());
                                }
                            }
                        }
                        f.put("featurevalue", values);
                        list.add(f);
                    }
                }
                features.put("status", code != null);
                features.put("featurelist", list);
                one.put(String.valueOf(id), features);
                data.add(one);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("status", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
