/* Stand-in for the Kingdee Cosmic platform: AlgoException. */
package kd.bos.algo;

public class AlgoException {
}
