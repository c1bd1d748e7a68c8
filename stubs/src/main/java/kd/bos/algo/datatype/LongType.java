/* Stand-in for the Kingdee Cosmic platform: LongType. */
package kd.bos.algo.datatype;

public class LongType {
}
