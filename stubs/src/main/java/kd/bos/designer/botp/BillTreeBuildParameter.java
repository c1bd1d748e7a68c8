/* Stand-in for the Kingdee Cosmic platform: BillTreeBuildParameter (what a bill's field tree shows). */
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class BillTreeBuildParameter {
    private final MainEntityType mainType;
    private final List<String> selectedEntity = new ArrayList<>();
    private IDataEntityProperty matchedProperty;
    private Class<?> matchedClassType;
    private boolean includePKField;
    private boolean onlyPhysicsField = true;
    private boolean dynamicText;

    public BillTreeBuildParameter(MainEntityType mainType) {
        this.mainType = mainType;
    }

    /** Only the selected entities (all when none), only fields of the matched property's kind. */
    public BillTreeBuildParameter(MainEntityType mainType, List<String> selectedEntity,
            IDataEntityProperty matchedProperty) {
        this.mainType = mainType;
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedProperty = matchedProperty;
        this.matchedClassType = matchedProperty == null ? null : matchedProperty.getClass();
    }

    public BillTreeBuildParameter(MainEntityType mainType, List<String> selectedEntity, Class<?> matchedClassType) {
        this.mainType = mainType;
        if (selectedEntity != null) {
            this.selectedEntity.addAll(selectedEntity);
        }
        this.matchedClassType = matchedClassType;
    }

    public MainEntityType getMainType() {
        return mainType;
    }

    public List<String> getSelectedEntity() {
        return selectedEntity;
    }

    public IDataEntityProperty getMatchedProperty() {
        return matchedProperty;
    }

    public Class<?> getMatchedClassType() {
        return matchedClassType;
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

    public boolean isDynamicText() {
        return dynamicText;
    }

    public void setDynamicText(boolean dynamicText) {
        this.dynamicText = dynamicText;
    }
}
