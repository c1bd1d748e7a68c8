/* Stand-in for the Kingdee Cosmic platform: AbstractGrid. */
package kd.bos.form.control;

public class AbstractGrid {
}
