/* Stand-in for the Kingdee Cosmic platform: TX. */
package kd.bos.db.tx;

import kd.bos.host.Database;

/** Transaction scopes on the one H2 database (use with try-with-resources). */
public class TX {

    /** Joins the current transaction, or starts one. */
    public static TXHandle required() {
        Database.Tx cur = Database.currentTx();
        if (cur != null) {
            return new TXHandle(cur, false);
        }
        return new TXHandle(Database.begin(true), true);
    }

    public static TXHandle required(String name) {
        return required();
    }

    public static TXHandle beginRequired() {
        return required();
    }

    public static TXHandle beginRequired(String name) {
        return required();
    }

    /** Starts a new, separate transaction (the current one, if any, waits aside). */
    public static TXHandle requiresNew() {
        return new TXHandle(Database.begin(true), true);
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    public static TXHandle beginRequiresNew() {
        return requiresNew();
    }

    /** Runs outside any transaction until closed. */
    public static TXHandle notSupported() {
        return new TXHandle(Database.begin(false), true);
    }

    public static TXHandle notSupported(String name) {
        return notSupported();
    }

    public static boolean isInTX() {
        return Database.currentTx() != null;
    }
}
