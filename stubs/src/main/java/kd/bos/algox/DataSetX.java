/* Stand-in for the Kingdee Cosmic platform: DataSetX. */
package kd.bos.algox;

public class DataSetX {
}
