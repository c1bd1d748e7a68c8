/* Stand-in for the Kingdee Cosmic platform: MulComboProp. */
package kd.bos.entity.property;

/** A multi-choice drop-down field: values joined with commas (",A,B,"). */
public class MulComboProp extends ComboProp {

    @Override
    public String getItemByName(String value) {
        if (value == null || value.indexOf(',') < 0) {
            return super.getItemByName(value);
        }
        StringBuilder sb = new StringBuilder();
        for (String v : value.split(",")) {
            if (v.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(';');
            }
            sb.append(super.getItemByName(v));
        }
        return sb.toString();
    }
}
