/* Stand-in for the Kingdee Cosmic platform: DynamicObject. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/**
 * A data entity whose values are kept by property name. A basedata property keeps the referenced
 * object and its id (readable as "name_id"); an entry property keeps a DynamicObjectCollection.
 */
public class DynamicObject extends DataEntityBase {

    static {
        // fastjson writes a DynamicObject as its values (basedata as ids, entries as row lists), not its getters
        com.alibaba.fastjson.serializer.SerializeConfig.getGlobalInstance().put(DynamicObject.class,
            (serializer, object, fieldName, fieldType, features) -> serializer.write(object == null ? null
                : kd.bos.dataentity.serialization.DataEntitySerializer.toJson((DynamicObject) object)));
    }

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final Map<String, Object> refIds = new HashMap<>();
    private Object parent;
    /** Stand-in: properties set since loaded/saved; properties a narrowed load read (null = all). */
    private final java.util.Set<String> changed = new java.util.HashSet<>();
    private java.util.Set<String> loadedProperties;

    public DynamicObject() {
        this(new DynamicObjectType("DynamicObject"));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type != null) {
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                if (p instanceof DynamicCollectionProperty) {
                    values.put(p.getName(), ((DynamicCollectionProperty) p).newCollection(this));
                } else {
                    Object d = p.newDefaultValue();
                    if (d != null) {
                        values.put(p.getName(), d);
                    }
                }
            }
        }
    }

    public DynamicObject(DynamicObjectType type, Object pk) {
        this(type);
        setPkValue(pk);
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public boolean isInitialized() {
        return true;
    }

    public boolean containsProperty(String name) {
        return type != null && type.getProperty(name) != null;
    }

    private DynamicProperty prop(String name) {
        return type == null ? null : type.getProperty(name);
    }

    private static boolean isEmptyId(Object id) {
        if (id == null) {
            return true;
        }
        if (id instanceof Number) {
            return ((Number) id).longValue() == 0L && !(id instanceof BigDecimal && ((BigDecimal) id).signum() != 0);
        }
        return id.toString().trim().isEmpty();
    }

    private RuntimeException noProperty(String name) {
        return new IllegalArgumentException(
            "实体类型" + (type == null ? "" : type.getName()) + "中不存在名为" + name + "的属性");
    }

    // ---------------------------------------------------------------- get / set

    public Object get(String name) {
        DynamicProperty p = prop(name);
        if (p != null) {
            return get(p);
        }
        if (name != null && name.endsWith("_id")) {
            DynamicProperty base = prop(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                Object id = getRefId(base);
                return id == null ? 0L : id;
            }
        }
        if (name != null && name.indexOf('.') > 0) {
            int dot = name.indexOf('.');
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        throw noProperty(name);
    }

    public Object get(int index) {
        return get((DynamicProperty) type.getProperties().get(index));
    }

    public Object get(IDataEntityProperty property) {
        String name = property.getName();
        Object v = values.get(name);
        if (v == null && property instanceof DynamicComplexProperty) {
            Object id = refIds.get(name);
            if (!isEmptyId(id)) {
                v = ((DynamicComplexProperty) property).resolve(id);
                if (v != null) {
                    values.put(name, v);
                }
            }
        }
        return v;
    }

    /** The referenced id of a basedata property (null when none). */
    public Object getRefId(IDataEntityProperty property) {
        Object v = values.get(property.getName());
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        return refIds.get(property.getName());
    }

    /** The value held for a property without loading a referenced object (stand-in helper). */
    public Object peek(IDataEntityProperty property) {
        return values.get(property.getName());
    }

    public void set(String name, Object value) {
        DynamicProperty p = prop(name);
        if (p == null && name != null && name.endsWith("_id")) {
            DynamicProperty base = prop(name.substring(0, name.length() - 3));
            if (base instanceof DynamicComplexProperty) {
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
                setRefId(base, value);
                return;
            }
        }
        if (p == null) {
            throw noProperty(name);
        }
        set(p, value);
    }

    public void set(int index, Object value) {
        set((DynamicProperty) type.getProperties().get(index), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        String name = property.getName();
        if (property instanceof DynamicComplexProperty) {
            if (value instanceof DynamicObject) {
                values.put(name, value);
                refIds.put(name, ((DynamicObject) value).getPkValue());
            } else if (value == null) {
                values.remove(name);
                refIds.remove(name);
            } else {
                setRefId(property, value);
            }
        } else if (property instanceof DynamicCollectionProperty) {
            if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection c = (DynamicObjectCollection) value;
                if (c.getParent() == null) {
                    c.setParent(this);
                }
                values.put(name, c);
            } else if (value == null) {
                DynamicObjectCollection c = (DynamicObjectCollection) values.get(name);
                if (c != null) {
                    c.clear();
                }
            } else if (value instanceof Object[] || value instanceof java.util.Collection) {
                // ids given for a multi-basedata property (model.setValue(key, Object[] pks))
                DynamicObjectCollection c = ((DynamicCollectionProperty) property).newCollection(this);
                for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value)
                        : (java.util.Collection<?>) value) {
                    c.addNew().set("fbasedataid", id);
                }
                values.put(name, c);
            } else {
                values.put(name, value);
            }
        } else {
            Object v = property instanceof DynamicProperty ? ((DynamicProperty) property).convertValue(value) : value;
            if (v == null) {
                values.remove(name);
            } else {
                values.put(name, v);
            }
        }
        changed.add(name);
        getDataEntityState().setDirty(true);
    }

    /** Stand-in helper: the names of the properties set since the object was loaded or saved. */
    public java.util.Set<String> getChangedProperties() {
        return changed;
    }

    /** Stand-in helper: the properties a narrowed load read (null: all of them). */
    public java.util.Set<String> getLoadedProperties() {
        return loadedProperties;
    }

    /** Stand-in helper: marks the object as just read from (or written to) the database. */
    public void markLoaded(java.util.Set<String> loaded) {
        changed.clear();
        loadedProperties = loaded;
        getDataEntityState().setFromDatabase(true);
        getDataEntityState().setDirty(false);
    }

    private void setRefId(IDataEntityProperty property, Object id) {
        values.remove(property.getName());
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            id = Long.valueOf((String) id);
        } else if (id instanceof Integer || id instanceof Short) {
            id = ((Number) id).longValue();
        }
        refIds.put(property.getName(), id);
    }

    // ---------------------------------------------------------------- pk

    public Object getPkValue() {
        if (type == null) {
            return null;
        }
        IDataEntityProperty pk = type.getPrimaryKey();
        if (pk == null) {
            pk = type.getProperty("id");
        }
        return pk == null ? null : get(pk);
    }

    public void setPkValue(Object pk) {
        IDataEntityProperty p = type.getPrimaryKey();
        if (p == null) {
            p = type.getProperty("id");
        }
        if (p != null) {
            set(p, pk);
        }
    }

    // ---------------------------------------------------------------- typed getters

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return v.toString();
    }

    public String getString(IDataEntityProperty property) {
        Object v = get(property);
        return v == null ? null : (v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString());
    }

    private static Number number(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return (Number) v;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1 : 0;
        }
        if (v instanceof DynamicObject) {
            return number(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public long getLong(String name) {
        Number n = number(get(name));
        return n == null ? 0L : n.longValue();
    }

    public long getLong(IDataEntityProperty property) {
        Number n = number(get(property));
        return n == null ? 0L : n.longValue();
    }

    public int getInt(String name) {
        Number n = number(get(name));
        return n == null ? 0 : n.intValue();
    }

    public int getInt(IDataEntityProperty property) {
        Number n = number(get(property));
        return n == null ? 0 : n.intValue();
    }

    public short getShort(String name) {
        Number n = number(get(name));
        return n == null ? 0 : n.shortValue();
    }

    public double getDouble(String name) {
        Number n = number(get(name));
        return n == null ? 0d : n.doubleValue();
    }

    public BigDecimal getBigDecimal(String name) {
        return toBigDecimal(get(name));
    }

    public BigDecimal getBigDecimal(IDataEntityProperty property) {
        return toBigDecimal(get(property));
    }

    private static BigDecimal toBigDecimal(Object v) {
        Number n = number(v);
        if (n == null) {
            return BigDecimal.ZERO;
        }
        return n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public boolean getBoolean(IDataEntityProperty property) {
        return toBoolean(get(property));
    }

    private static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public Date getDate(String name) {
        Object v = get(name);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        Object d = kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty.convert(Date.class, v);
        return d instanceof Date ? (Date) d : null;
    }

    public Date getDate(IDataEntityProperty property) {
        Object v = get(property);
        return v instanceof Date ? (Date) v : null;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        if (v instanceof LocaleString) {
            return (LocaleString) v;
        }
        if (v instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, String> m = (Map<String, String>) v;
            return LocaleString.fromMap(m);
        }
        return new LocaleString(v == null ? null : v.toString());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(type == null ? "DynamicObject" : type.getName()).append('{');
        boolean first = true;
        if (type != null) {
            for (IDataEntityProperty p : type.getProperties()) {
                Object v = values.get(p.getName());
                if (p instanceof DynamicComplexProperty) {
                    Object id = getRefId(p);
                    v = v instanceof DynamicObject ? shortText((DynamicObject) v) : id;
                }
                if (v == null) {
                    continue;
                }
                if (!first) {
                    sb.append(", ");
                }
                first = false;
                sb.append(p.getName()).append('=').append(v);
            }
        }
        return sb.append('}').toString();
    }

    private static String shortText(DynamicObject o) {
        StringBuilder sb = new StringBuilder().append(o.getPkValue());
        for (String k : new String[] {"number", "name"}) {
            if (o.containsProperty(k) && o.values.get(k) != null) {
                sb.append('/').append(o.getString(k));
            }
        }
        return sb.toString();
    }
}
