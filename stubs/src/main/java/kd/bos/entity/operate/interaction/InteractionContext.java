/* Stand-in for the Kingdee Cosmic platform: InteractionContext. */
package kd.bos.entity.operate.interaction;

public class InteractionContext {
}
