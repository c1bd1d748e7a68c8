/* Stand-in for the Kingdee Cosmic platform: ChangeData. */
package kd.bos.entity.datamodel.events;

public class ChangeData {
}
