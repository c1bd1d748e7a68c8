/* Stand-in for the Kingdee Cosmic platform: BizDataEventArgs. */
package kd.bos.entity.datamodel.events;

public class BizDataEventArgs {
}
