/* Stand-in for the Kingdee Cosmic platform: SaveServiceHelper. */
package kd.bos.servicehelper.operation;

public class SaveServiceHelper {
}
