/* Stand-in for the Kingdee Cosmic platform: Html. */
package kd.bos.form.control;

public class Html {
}
