/* Stand-in for the Kingdee Cosmic platform: CommonFilterColumn (a common filter column with a default). */
package kd.bos.filter;

public class CommonFilterColumn extends FilterColumn {
    private Object defaultValue;

    public CommonFilterColumn() {
    }

    public CommonFilterColumn(String fieldName) {
        super(fieldName);
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }
}
