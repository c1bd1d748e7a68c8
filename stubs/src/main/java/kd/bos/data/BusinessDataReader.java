/* Stand-in for the Kingdee Cosmic platform: BusinessDataReader. */
package kd.bos.data;

public class BusinessDataReader {
}
