/* Stand-in for the Kingdee Cosmic platform: EntityMetadataCache. */
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

/** Entity types built from metadata/<key>.json. */
public class EntityMetadataCache {

    /** The main entity type of a key; an unknown key is an error, as on the platform. */
    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType t = Metadata.entityType(entityName);
        if (t == null) {
            throw new IllegalArgumentException("元数据" + entityName + "不存在 (no metadata/" + entityName + ".json)");
        }
        return t;
    }

    /** The operations of an entity: maps with key, name, type. */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> list = new ArrayList<>();
        JSONObject j = Metadata.json(entityName);
        JSONObject ops = j == null ? null : j.getJSONObject("operations");
        if (ops == null) {
            return list;
        }
        for (Map.Entry<String, Object> e : ops.entrySet()) {
            JSONObject op = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            Map<String, Object> m = new HashMap<>();
            m.put("key", e.getKey());
            m.put("name", new kd.bos.dataentity.entity.LocaleString(op.getString("name") != null ? op.getString("name") : e.getKey()));
            m.put("type", op.getString("type") != null ? op.getString("type") : e.getKey());
            list.add(m);
        }
        return list;
    }
}
