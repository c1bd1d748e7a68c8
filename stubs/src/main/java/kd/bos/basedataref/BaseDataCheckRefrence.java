/* Stand-in for the Kingdee Cosmic platform: BaseDataCheckRefrence. Looks through every entity of the metadata
   for basedata (and multi-basedata) fields referring to the entity, and for data that uses the row. */
package kd.bos.basedataref;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Metadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataCheckRefrence {

    /** The first place the row is used, if any. */
    public BaseDataCheckRefrenceResult checkRef(BasedataEntityType type, Object pk) {
        List<BaseDataRefenceKey> refs = find(type.getName(), pk, true);
        return new BaseDataCheckRefrenceResult(refs.isEmpty() ? null : refs.get(0));
    }

    /** Every place the row is used. */
    public List<BaseDataRefenceKey> getAllRefs(BasedataEntityType type, Object pk) {
        return find(type.getName(), pk, false);
    }

    private List<BaseDataRefenceKey> find(String entity, Object pk, boolean first) {
        List<BaseDataRefenceKey> refs = new ArrayList<>();
        for (String key : Metadata.allKeys()) {
            JSONObject meta = Metadata.json(key);
            if (meta == null || meta.getJSONObject("fields") == null || key.equals(entity)) {
                continue;
            }
            List<String> paths = new ArrayList<>();
            collect(meta.getJSONObject("fields"), "", entity, paths);
            for (String path : paths) {
                try {
                    if (QueryServiceHelper.exists(key, new QFilter[] {new QFilter(path, "=", pk)})) {
                        refs.add(new BaseDataRefenceKey(key, path));
                        if (first) {
                            return refs;
                        }
                        break;
                    }
                } catch (RuntimeException e) {
                    // an entity whose data cannot be read holds no reference
                }
            }
        }
        return refs;
    }

    private void collect(JSONObject fields, String prefix, String entity, List<String> paths) {
        for (String f : fields.keySet()) {
            JSONObject field = fields.getJSONObject(f);
            String type = field.getString("type");
            if (("basedata".equals(type)) && entity.equals(field.getString("ref"))) {
                paths.add(prefix + f);
            } else if ("mulbasedata".equals(type) && entity.equals(field.getString("ref"))) {
                paths.add(prefix + f + ".fbasedataid.id");
            } else if (("entry".equals(type) || "subentry".equals(type)) && field.getJSONObject("fields") != null) {
                collect(field.getJSONObject("fields"), prefix + f + ".", entity, paths);
            }
        }
    }
}
