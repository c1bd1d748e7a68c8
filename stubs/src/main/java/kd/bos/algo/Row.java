/* Stand-in for the Kingdee Cosmic platform: Row. */
package kd.bos.algo;

public class Row {
}
