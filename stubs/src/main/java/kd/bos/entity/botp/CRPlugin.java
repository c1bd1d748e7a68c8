/* Stand-in for the Kingdee Cosmic platform: CRPlugin. */
package kd.bos.entity.botp;

public class CRPlugin {
}
