/* Stand-in for the Kingdee Cosmic platform: JoinHint. */
package kd.bos.algo;

import java.io.Serializable;

/** Options of a join; nullAsZero matches a null key with 0 (and an empty string). */
public class JoinHint implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean nullAsZero;

    public boolean isNullAsZero() {
        return nullAsZero;
    }

    public void setNullAsZero(boolean nullAsZero) {
        this.nullAsZero = nullAsZero;
    }
}
