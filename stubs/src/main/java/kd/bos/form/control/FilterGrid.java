/* Stand-in for the Kingdee Cosmic platform: FilterGrid. */
package kd.bos.form.control;

public class FilterGrid {
}
