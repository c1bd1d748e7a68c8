/* Stand-in for the Kingdee Cosmic platform: Collector. */
package kd.bos.algox;

public class Collector {
}
