/* Stand-in for the Kingdee Cosmic platform: GroupbyDataSet. */
package kd.bos.algo;

public class GroupbyDataSet {
}
