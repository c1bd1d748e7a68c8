/* Stand-in for the Kingdee Cosmic platform: PropTreeBuildOption. */
package kd.bos.metadata.treebuilder;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/** What FormTreeBuilder puts in a property tree. */
public class PropTreeBuildOption {
    private boolean includePKField;
    private boolean onlyPhysicsField = true;
    private boolean includeEntryEntityAsKeyPrefix = true;
    private boolean includeBDPropPK;
    private boolean includeBDRefProp = true;
    private boolean includeParentEntity;
    private boolean includeChildEntity = true;
    private final List<Class<?>> matchedClassTypes = new ArrayList<>();
    private IDataEntityProperty matchedProperty;

    public PropTreeBuildOption() {
    }

    public PropTreeBuildOption(List<String> unused, Class<?> matchedClassType) {
        addMatchedClassTypes(matchedClassType);
    }

    /** Matches properties of the same class as the given one. */
    public PropTreeBuildOption(List<String> unused, IDataEntityProperty matchedProperty) {
        this.matchedProperty = matchedProperty;
        if (matchedProperty != null) {
            addMatchedClassTypes(matchedProperty.getClass());
        }
    }

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public boolean isOnlyPhysicsField() {
        return onlyPhysicsField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }

    public boolean isIncludeEntryEntityAsKeyPrefix() {
        return includeEntryEntityAsKeyPrefix;
    }

    public void setIncludeEntryEntityAsKeyPrefix(boolean includeEntryEntityAsKeyPrefix) {
        this.includeEntryEntityAsKeyPrefix = includeEntryEntityAsKeyPrefix;
    }

    public boolean isIncludeBDPropPK() {
        return includeBDPropPK;
    }

    public void setIncludeBDPropPK(boolean includeBDPropPK) {
        this.includeBDPropPK = includeBDPropPK;
    }

    public boolean isIncludeBDRefProp() {
        return includeBDRefProp;
    }

    public void setIncludeBDRefProp(boolean includeBDRefProp) {
        this.includeBDRefProp = includeBDRefProp;
    }

    public boolean isIncludeParentEntity() {
        return includeParentEntity;
    }

    public void setIncludeParentEntity(boolean includeParentEntity) {
        this.includeParentEntity = includeParentEntity;
    }

    public boolean isIncludeChildEntity() {
        return includeChildEntity;
    }

    public void setIncludeChildEntity(boolean includeChildEntity) {
        this.includeChildEntity = includeChildEntity;
    }

    public void addMatchedClassTypes(Class<?> type) {
        if (type != null) {
            matchedClassTypes.add(type);
        }
    }

    public List<Class<?>> getMatchedClassTypes() {
        return matchedClassTypes;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    /** Whether a (non-entry) property goes into the tree. */
    public boolean matches(IDataEntityProperty p) {
        if (matchedClassTypes.isEmpty()) {
            return true;
        }
        for (Class<?> c : matchedClassTypes) {
            if (c.isInstance(p)) {
                return true;
            }
        }
        return false;
    }
}
