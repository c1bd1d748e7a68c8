/* Stand-in for the Kingdee Cosmic platform: CustomAggFunction. */
package kd.bos.algo;

public class CustomAggFunction<T> {
}
