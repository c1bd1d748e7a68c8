/* Stand-in for the Kingdee Cosmic platform: AfterDeleteRowEventArgs. */
package kd.bos.entity.datamodel.events;

public class AfterDeleteRowEventArgs {
}
