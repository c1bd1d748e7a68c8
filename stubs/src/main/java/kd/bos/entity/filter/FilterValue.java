/* Stand-in for the Kingdee Cosmic platform: FilterValue. */
package kd.bos.entity.filter;

/** A value of a filter row. */
public class FilterValue {

    private Object value;

    public FilterValue() {
    }

    public FilterValue(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
