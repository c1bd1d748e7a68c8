/* Stand-in for the Kingdee Cosmic platform: BindingContext. */
package kd.bos.form;

public class BindingContext {
}
