/* Stand-in for the Kingdee Cosmic platform: KDInteractionException. */
package kd.bos.entity.operate.interaction;

public class KDInteractionException {
}
