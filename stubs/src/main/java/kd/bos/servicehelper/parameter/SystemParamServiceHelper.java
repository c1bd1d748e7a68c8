/* Stand-in for the Kingdee Cosmic platform: SystemParamServiceHelper. */
package kd.bos.servicehelper.parameter;

public class SystemParamServiceHelper {
}
