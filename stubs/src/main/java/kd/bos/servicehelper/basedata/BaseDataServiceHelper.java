/* Stand-in for the Kingdee Cosmic platform: BaseDataServiceHelper. */
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {
}
