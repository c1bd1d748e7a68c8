/* Stand-in for the Kingdee Cosmic platform: DataEntityType. */
package kd.bos.dataentity.metadata.clr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/** Base of the entity types; also describes a plain Java class (getDataEntityType(Class)). */
public class DataEntityType implements IDataEntityType {

    private static final Map<Class<?>, DataEntityType> CLASS_TYPES = new ConcurrentHashMap<>();

    protected String name;
    protected LocaleString displayName;
    protected String alias;
    protected String dbRouteKey = "scm";
    protected IDataEntityType parent;
    protected Class<?> objectType;

    public DataEntityType() {
    }

    public DataEntityType(String name) {
        this.name = name;
    }

    /** The type describing a plain Java class (serialization of POJOs). */
    public static DataEntityType getDataEntityType(Class<?> cls) {
        return CLASS_TYPES.computeIfAbsent(cls, c -> {
            DataEntityType t = new DataEntityType(c.getSimpleName());
            t.objectType = c;
            return t;
        });
    }

    public Class<?> getObjectType() {
        return objectType;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName != null ? displayName : new LocaleString(name);
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getDBRouteKey() {
        return dbRouteKey;
    }

    public void setDBRouteKey(String dbRouteKey) {
        this.dbRouteKey = dbRouteKey;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    public void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        // This stub returns a new empty collection on every call, whereas the platform returns the
        // type's declared properties.
        return new DataEntityPropertyCollection();
    }

    @Override
    public ISimpleProperty getPrimaryKey() {
        // This is always null in this stub; the platform returns the entity's primary key
        // property.
        return null;
    }

    @Override
    public Object createInstance() {
        try {
            return objectType == null ? null : objectType.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
