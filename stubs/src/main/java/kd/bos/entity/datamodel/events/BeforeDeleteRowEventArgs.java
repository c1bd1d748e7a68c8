/* Stand-in for the Kingdee Cosmic platform: BeforeDeleteRowEventArgs. */
package kd.bos.entity.datamodel.events;

public class BeforeDeleteRowEventArgs {
}
