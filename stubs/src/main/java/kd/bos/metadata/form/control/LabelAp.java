/* Stand-in for the Kingdee Cosmic platform: LabelAp. */
package kd.bos.metadata.form.control;

public class LabelAp {
}
