/* Stand-in for the Kingdee Cosmic platform: ConfirmTypes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Warn, Fail, Success;

    public int getValue() {
        return ordinal();
    }
}
