/* Stand-in for the Kingdee Cosmic platform: TextEdit. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
    private final List<ClickListener> buttonListeners = new ArrayList<>();

    public void addButtonClickListener(ClickListener listener) {
        buttonListeners.add(listener);
        addClickListener(listener);
    }
}
