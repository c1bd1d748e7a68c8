/*
 * Maps a reserve method code to a new entry result handler: "1" gives ReserveAllAvailable, "2"
 * gives InsufficientNotReserve and "all" gives ReserveAll.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result;

import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.EntryResultHandler;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.InsufficientNotReserve;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.ReserveAll;
import kd.mpscmm.msbd.reserve.business.strategy.result.handler.entryresult.ReserveAllAvailable;

public class ResultHandlerFactory {
    /**
     * 库存全额预留
     */
    public static final String ReserveAllAvailable = "1";

    /**
     * 库存不足不预留
     */
    public static final String InsufficientNotReserve = "2";

    /**
     * Any other code throws a RuntimeException, and a null code throws NullPointerException from
     * the string switch. A new handler is created on each call.
     */
    public static EntryResultHandler getHandler(final String reserveMethod) {
        switch (reserveMethod) {
        case ReserveAllAvailable:
            return new ReserveAllAvailable();
        case InsufficientNotReserve:
            return new InsufficientNotReserve();
        case "all":
            return new ReserveAll();
        default:
            throw new RuntimeException("Not Supported: " + reserveMethod);
        }
    }
}
