/* Stand-in for the Kingdee Cosmic platform: RowMeta. */
package kd.bos.algo;

public class RowMeta {
}
