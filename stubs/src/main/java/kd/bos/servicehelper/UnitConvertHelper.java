/* Stand-in for the Kingdee Cosmic platform: UnitConvertHelper. */
package kd.bos.servicehelper;

public class UnitConvertHelper {
}
