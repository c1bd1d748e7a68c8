/* Stand-in for the Kingdee Cosmic platform: JoinType. */
package kd.bos.algo;

public enum JoinType {
    INNER, LEFT, RIGHT, FULL, CROSS
}
