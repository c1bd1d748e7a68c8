/* Stand-in for the Kingdee Cosmic platform: AfterAddRowEventArgs. */
package kd.bos.entity.datamodel.events;

public class AfterAddRowEventArgs {
}
