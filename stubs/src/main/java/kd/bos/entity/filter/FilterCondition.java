/* Stand-in for the Kingdee Cosmic platform: FilterCondition. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** A filter condition: rows of field, operator and values (stored as JSON by the project). */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }

    /** Prepares the rows' metadata (nothing to do in the stand-in). */
    public void createMetaData() {
    }
}
