/* Stand-in for the Kingdee Cosmic platform: ShowType. */
package kd.bos.form;

public enum ShowType {
    Modal, MainNewTabPage, InContainer, NonModal, Floating, NewWindow, InCurrentForm, NewTabPage, IFrame;

    public int getValue() {
        return ordinal();
    }
}
