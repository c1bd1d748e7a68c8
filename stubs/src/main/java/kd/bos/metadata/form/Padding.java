/* Stand-in for the Kingdee Cosmic platform: Padding. */
package kd.bos.metadata.form;

public class Padding {
}
