/* Stand-in for the Kingdee Cosmic platform: EntryAp. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.container.ContainerAp;
import kd.bos.metadata.form.ControlAp;

public class EntryAp extends ContainerAp<Object> {
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        List<Object> columns = new ArrayList<>();
        for (ControlAp<?> c : getItems()) {
            columns.add(c.createControl());
        }
        m.put("columns", columns);
        return m;
    }

    @Override
    public Control buildRuntimeControl() {
        EntryGrid g = new EntryGrid();
        g.setKey(getKey());
        for (ControlAp<?> c : getItems()) {
            Control child = c.buildRuntimeControl();
            child.setEntryKey(getKey());
            g.getItems().add(child);
        }
        return g;
    }
}
