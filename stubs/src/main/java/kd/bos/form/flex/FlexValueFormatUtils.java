/* Stand-in for the Kingdee Cosmic platform: FlexValueFormatUtils. */
package kd.bos.form.flex;

public class FlexValueFormatUtils {
}
