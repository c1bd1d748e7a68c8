/* Stand-in for the Kingdee Cosmic platform: AddValidatorsEventArgs. */
package kd.bos.entity.plugin;

public class AddValidatorsEventArgs {
}
