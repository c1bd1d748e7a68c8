/* Stand-in for the Kingdee Cosmic platform: OperationServiceHelper. */
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
