/* Stand-in for the Kingdee Cosmic platform: FilterGrid. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class FilterGrid extends AbstractGrid {
    private final FilterGridState filterGridState = new FilterGridState();
    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private String entityNumber;

    public FilterGridState getFilterGridState() {
        return filterGridState;
    }

    public void SetValue(FilterCondition condition) {
        filterGridState.setFilterCondition(condition);
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @SuppressWarnings("rawtypes")
    public void setFilterColumns(List columns) {
        state.put("filterColumns", columns == null ? 0 : columns.size());
    }

    public void setFieldColumns(List<? extends Object> columns) {
        state.put("fieldColumns", columns == null ? 0 : columns.size());
    }

    /**
     * This stub only stores these listeners and never fires them, unlike the platform on an F7
     * selection.
     */
    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }
}
