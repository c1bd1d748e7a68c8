/* Stand-in for the Kingdee Cosmic platform: Input. */
package kd.bos.algo;

public class Input {
}
