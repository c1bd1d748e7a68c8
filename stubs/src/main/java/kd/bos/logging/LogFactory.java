/* Stand-in for the Kingdee Cosmic platform: LogFactory. */
package kd.bos.logging;

public class LogFactory {
}
