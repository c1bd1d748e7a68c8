/* Stand-in for the Kingdee Cosmic platform: PackageDataEvent. */
package kd.bos.entity.datamodel.events;

public class PackageDataEvent {
}
