/* Stand-in for the Kingdee Cosmic platform: Algo. */
package kd.bos.algo;

public class Algo {
}
