/* Stand-in for the Kingdee Cosmic platform: GroupReduceFunction. */
package kd.bos.algox;

public class GroupReduceFunction {
}
