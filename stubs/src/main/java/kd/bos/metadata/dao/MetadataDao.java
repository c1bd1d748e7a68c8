/* Stand-in for the Kingdee Cosmic platform: MetadataDao. */
package kd.bos.metadata.dao;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Metadata;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FieldAp;

/** Designer metadata read from the stand-in's metadata JSON; a metadata id is the entity or form key. */
public class MetadataDao {
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.json(number) == null ? null : number;
    }

    public static AbstractMetadata readRuntimeMeta(String id, MetaCategory category) {
        JSONObject j = Metadata.json(id);
        if (j == null) {
            return null;
        }
        return category == MetaCategory.Form ? form(id, j) : entity(id, j);
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        return readRuntimeMeta(id, category);
    }

    private static EntityMetadata entity(String key, JSONObject j) {
        EntityMetadata m = new EntityMetadata();
        m.setId(key);
        m.setKey(key);
        m.setName(new LocaleString(j.getString("name") == null ? key : j.getString("name")));
        Entity<?, ?> root = "bill".equals(j.getString("type")) ? new BillEntity() : new Entity<Object, Object>();
        if (root instanceof BillEntity) {
            ((BillEntity) root).setBillTypePara(j.getString("billTypePara"));
        }
        root.setId(key);
        root.setKey(key);
        root.setName(m.getName());
        root.setTableName(j.getString("table") == null ? "t_" + key : j.getString("table"));
        m.getItems().add(root);
        addFields(m, root, key, j.getJSONObject("fields"));
        return m;
    }

    private static void addFields(EntityMetadata m, Entity<?, ?> owner, String entityKey, JSONObject fields) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            JSONObject f = (JSONObject) e.getValue();
            String type = f.getString("type");
            EntityItem<?> item;
            if ("entry".equals(type) || "subentry".equals(type)) {
                EntryEntity entry = "subentry".equals(type) ? new SubEntryEntity() : new EntryEntity();
                entry.setTableName(f.getString("table") == null ? "t_" + entityKey + "_" + e.getKey() : f.getString("table"));
                item = entry;
            } else if ("daterange".equals(type)) {
                DateRangeField d = new DateRangeField();
                d.setStartDateFieldKey(f.getString("start"));
                d.setEndDateFieldKey(f.getString("end"));
                item = d;
            } else if ("integer".equals(type) || "long".equals(type)) {
                item = new IntegerField();
            } else if ("text".equals(type) || type == null) {
                item = new TextField();
            } else {
                item = new Field<Object>();
            }
            item.setId(e.getKey());
            item.setKey(e.getKey());
            item.setName(new LocaleString(f.getString("name") == null ? e.getKey() : f.getString("name")));
            item.setParentId(owner instanceof EntryEntity ? owner.getId() : null);
            m.getItems().add(item);
            owner.getItems().add(item);
            if (item instanceof EntryEntity) {
                addFields(m, (EntryEntity) item, entityKey, f.getJSONObject("fields"));
            }
        }
    }

    /** A field's "fireUpdEvt": true (value-update event); an entry's fields join the form's items with theirs. */
    private static void fireUpdEvt(FormMetadata m, ControlAp<?> ap, JSONObject f) {
        if (ap instanceof FieldAp) {
            ((FieldAp) ap).setFireUpdEvt(f.getBooleanValue("fireUpdEvt"));
        } else if (ap instanceof EntryAp && f.getJSONObject("fields") != null) {
            for (Map.Entry<String, Object> e : f.getJSONObject("fields").entrySet()) {
                if (((JSONObject) e.getValue()).getBooleanValue("fireUpdEvt")) {
                    FieldAp fa = new FieldAp();
                    fa.setKey(e.getKey());
                    fa.setFireUpdEvt(true);
                    m.getItems().add(fa);
                }
            }
        }
    }

    private static FormMetadata form(String key, JSONObject j) {
        FormMetadata m = new FormMetadata();
        m.setId(key);
        m.setKey(key);
        m.setName(new LocaleString(j.getString("name") == null ? key : j.getString("name")));
        m.setEntityId(j.getString("entity") == null ? key : j.getString("entity"));
        JSONObject fields = j.getJSONObject("fields");
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String type = ((JSONObject) e.getValue()).getString("type");
                ControlAp<?> ap = "entry".equals(type) ? new EntryAp()
                        : "attachment".equals(type) ? new AttachmentPanelAp() : new FieldAp();
                ap.setKey(e.getKey());
                m.getItems().add(ap);
                fireUpdEvt(m, ap, (JSONObject) e.getValue());
            }
        }
        JSONObject controls = j.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                String cls = controls.getJSONObject(k).getString("class");
                ControlAp<?> ap = cls != null && cls.endsWith(".AttachmentPanel") ? new AttachmentPanelAp()
                        : new ControlAp<Object>();
                ap.setKey(k);
                m.getItems().add(ap);
            }
        }
        return m;
    }
}
