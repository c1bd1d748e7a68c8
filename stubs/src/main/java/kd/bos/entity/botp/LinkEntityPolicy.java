/* Stand-in for the Kingdee Cosmic platform: LinkEntityPolicy. */
package kd.bos.entity.botp;

public class LinkEntityPolicy {
}
