/* Stand-in for the Kingdee Cosmic platform: FieldEdit. */
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    public String getFieldKey() {
        return key;
    }

    public void setMustInput(boolean mustInput) {
        state.put("mustInput", mustInput);
    }

    public void setCaption(LocaleString caption) {
        state.put("caption", caption == null ? null : caption.getLocaleValue());
    }

    public void setEnable(String entryKey, boolean enable, int rowIndex) {
        state.put(rowIndex < 0 ? "enable" : "enable" + rowIndex, enable);
    }
}
