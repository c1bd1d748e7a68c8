/* Stand-in for the Kingdee Cosmic platform: GetEntityTypeEventArgs. */
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
