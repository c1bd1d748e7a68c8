/* Stand-in for the Kingdee Cosmic platform: JoinDataSet. */
package kd.bos.algo;

public class JoinDataSet {
}
