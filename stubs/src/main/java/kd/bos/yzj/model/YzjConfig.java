/* Stand-in for the Kingdee Cosmic platform: YzjConfig. */
package kd.bos.yzj.model;

public class YzjConfig {
}
