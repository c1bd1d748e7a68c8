/* Stand-in for the Kingdee Cosmic platform: ComboProp. */
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

/** A drop-down field: a text value out of the items (value, name). */
public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        setPropertyType(String.class);
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    /** The name of the item of the given value (the value itself when there is no such item). */
    public String getItemByName(String value) {
        for (ValueMapItem item : comboItems) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? value : item.getName().getLocaleValue();
            }
        }
        return value;
    }

    @Override
    public String getDisplayValue(Object value) {
        return value == null ? "" : getItemByName(value.toString());
    }
}
