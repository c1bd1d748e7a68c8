/* Stand-in for the Kingdee Cosmic platform: Style. */
package kd.bos.metadata.form;

public class Style {
}
