/* Stand-in for the Kingdee Cosmic platform: ControlAp. */
package kd.bos.metadata.form;

public class ControlAp<T> {
}
