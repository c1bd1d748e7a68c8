/* Stand-in for the Kingdee Cosmic platform: DataSet. */
package kd.bos.algo;

public class DataSet {
}
