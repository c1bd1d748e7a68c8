/* Stand-in for the Kingdee Cosmic platform: InteServiceHelper. */
package kd.bos.servicehelper.inte;

public class InteServiceHelper {
}
