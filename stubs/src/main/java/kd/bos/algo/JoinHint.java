/* Stand-in for the Kingdee Cosmic platform: JoinHint. */
package kd.bos.algo;

public class JoinHint {
}
