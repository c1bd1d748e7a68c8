/* Stand-in for the Kingdee Cosmic platform: BalQuery. */
package kd.bos.bal.util;

public class BalQuery {
}
