/* Stand-in for the Kingdee Cosmic platform: DeleteServiceHelper. */
package kd.bos.servicehelper.operation;

public class DeleteServiceHelper {
}
