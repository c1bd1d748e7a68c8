/* Stand-in for the Kingdee Cosmic platform: BeforePackageDataEvent. */
package kd.bos.entity.datamodel.events;

public class BeforePackageDataEvent {
}
