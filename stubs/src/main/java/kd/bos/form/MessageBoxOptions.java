/* Stand-in for the Kingdee Cosmic platform: MessageBoxOptions. */
package kd.bos.form;

public enum MessageBoxOptions {
    OK, OKCancel, YesNo, YesNoCancel, None;

    public int getValue() {
        return ordinal();
    }
}
