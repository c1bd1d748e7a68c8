/* Stand-in for the Kingdee Cosmic platform: BasedataEdit. */
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;

public class BasedataEdit extends FieldEdit {
    protected final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private String orgFuncId;

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    public String getOrgFuncId() {
        return orgFuncId;
    }

    public void setOrgFuncId(String orgFuncId) {
        this.orgFuncId = orgFuncId;
    }

    /** Fires the F7 (select) event to the listeners; returns the event (cancelled or with its list parameter). */
    public BeforeF7SelectEvent fireBeforeF7Select(BeforeF7SelectEvent e) {
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(e);
        }
        return e;
    }

    public void click() {
        state.put("f7Clicked", true);
        super.click();
    }
}
