/* Stand-in for the Kingdee Cosmic platform: BizAppServiceHelp. */
package kd.bos.servicehelper.devportal;

public class BizAppServiceHelp {
}
