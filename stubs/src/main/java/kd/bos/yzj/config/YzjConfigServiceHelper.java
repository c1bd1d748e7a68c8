/* Stand-in for the Kingdee Cosmic platform: YzjConfigServiceHelper. */
package kd.bos.yzj.config;

public class YzjConfigServiceHelper {
}
