/* Stand-in for the Kingdee Cosmic platform: RowX. */
package kd.bos.algox;

public class RowX {
}
