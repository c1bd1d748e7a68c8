/* Stand-in for the Kingdee Cosmic platform: Border. */
package kd.bos.metadata.form;

public class Border {
}
