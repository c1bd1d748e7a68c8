/* Stand-in for the Kingdee Cosmic platform: Container. */
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();

    public List<Control> getItems() {
        return items;
    }

    public void addControls(List<Map<String, Object>> controls) {
        state.put("addedControls", controls);
    }

    /**
     * The index is ignored here; the platform inserts the controls at that position.
     */
    public void insertControls(int index, List<Map<String, Object>> controls) {
        state.put("insertedControls", controls);
    }

    public void deleteControls(String... keys) {
        state.put("deletedControls", List.of(keys));
    }
}
