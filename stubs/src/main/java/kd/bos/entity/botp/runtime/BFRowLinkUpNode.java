/* Stand-in for the Kingdee Cosmic platform: BFRowLinkUpNode. */
package kd.bos.entity.botp.runtime;

public class BFRowLinkUpNode {
}
