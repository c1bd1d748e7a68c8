/* Stand-in for the Kingdee Cosmic platform: DataType. */
package kd.bos.algo;

public class DataType {
}
