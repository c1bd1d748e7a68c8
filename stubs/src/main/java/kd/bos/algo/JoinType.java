/* Stand-in for the Kingdee Cosmic platform: JoinType. */
package kd.bos.algo;

public class JoinType {
}
