/* Stand-in for the Kingdee Cosmic platform: ConvertServiceHelper. */
package kd.bos.servicehelper.botp;

public class ConvertServiceHelper {
}
