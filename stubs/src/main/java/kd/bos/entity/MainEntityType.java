/* Stand-in for the Kingdee Cosmic platform: MainEntityType. */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** The main entity of a bill, basedata or form, built from metadata/<key>.json. */
public class MainEntityType extends EntityType {

    private String appId;
    private String mainOrg;
    private String inheritPath = "";
    private String entityKind = "dynamic";
    private transient JSONObject json;

    public MainEntityType() {
    }

    public MainEntityType(String name) {
        super(name);
    }

    /** Every entity of this one: itself, its entries and sub-entries, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> map = new LinkedHashMap<>();
        collectEntities(this, map);
        return map;
    }

    private static void collectEntities(EntityType t, Map<String, EntityType> map) {
        map.put(t.getName(), t);
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                collectEntities((EntryType) ((DynamicCollectionProperty) p).getItemType(), map);
            }
        }
    }

    /** The fields of all entities (entries included), by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> map = new LinkedHashMap<>();
        for (EntityType t : getAllEntities().values()) {
            for (Map.Entry<String, IDataEntityProperty> e : t.getFields().entrySet()) {
                map.putIfAbsent(e.getKey(), e.getValue());
            }
        }
        return map;
    }

    @Override
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getMainOrg() {
        return mainOrg;
    }

    public void setMainOrg(String mainOrg) {
        this.mainOrg = mainOrg;
    }

    public String getInheritPath() {
        return inheritPath;
    }

    public void setInheritPath(String inheritPath) {
        this.inheritPath = inheritPath;
    }

    /** bill, basedata, dynamic, report, list or form (the metadata's "type"). */
    public String getEntityKind() {
        return entityKind;
    }

    public void setEntityKind(String entityKind) {
        this.entityKind = entityKind;
    }

    /** The metadata JSON this type was built from. */
    public JSONObject getJson() {
        return json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }
}
