/* Stand-in for the Kingdee Cosmic platform: Log. */
package kd.bos.logging;

public class Log {
}
