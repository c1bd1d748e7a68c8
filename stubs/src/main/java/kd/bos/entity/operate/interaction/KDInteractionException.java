/* Stand-in for the Kingdee Cosmic platform: KDInteractionException. */
package kd.bos.entity.operate.interaction;

import kd.bos.exception.KDBizException;

/** Thrown by an operation that needs the user's answer (the form named in the context is shown). */
public class KDInteractionException extends KDBizException {
    private static final long serialVersionUID = 1L;
    private final InteractionContext interactionContext;

    public KDInteractionException(String sponsor, InteractionContext ctx) {
        super(ctx == null || ctx.getSimpleMessage() == null ? sponsor : ctx.getSimpleMessage());
        this.interactionContext = ctx;
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }
}
