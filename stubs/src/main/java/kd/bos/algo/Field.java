/* Stand-in for the Kingdee Cosmic platform: Field. */
package kd.bos.algo;

public class Field {
}
