/* Stand-in for the Kingdee Cosmic platform: RecordSaveFormServiceHelper. */
package kd.bos.servicehelper.operation;

public class RecordSaveFormServiceHelper {
}
