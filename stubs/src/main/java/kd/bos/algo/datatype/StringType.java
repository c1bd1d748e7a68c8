/* Stand-in for the Kingdee Cosmic platform: StringType. */
package kd.bos.algo.datatype;

public class StringType {
}
