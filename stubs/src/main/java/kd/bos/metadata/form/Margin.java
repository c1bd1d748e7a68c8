/* Stand-in for the Kingdee Cosmic platform: Margin. */
package kd.bos.metadata.form;

public class Margin {
}
