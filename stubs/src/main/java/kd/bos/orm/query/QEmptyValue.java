/* Stand-in for the Kingdee Cosmic platform: QEmptyValue. */
package kd.bos.orm.query;

/** Marks a filter value meaning "empty" (null, 0 or blank). */
public class QEmptyValue {

    public static final QEmptyValue value = new QEmptyValue();

    @Override
    public String toString() {
        return "''";
    }
}
