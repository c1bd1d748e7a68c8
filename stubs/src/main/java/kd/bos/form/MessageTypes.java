/* Stand-in for the Kingdee Cosmic platform: MessageTypes. */
package kd.bos.form;

public enum MessageTypes {
    Default, Commit, Tip, Error, Warning;

    public int getValue() {
        return ordinal();
    }
}
