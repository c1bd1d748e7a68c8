/* Stand-in for the Kingdee Cosmic platform: FlexPanelAp. */
package kd.bos.metadata.form.container;

public class FlexPanelAp {
}
