/* Stand-in for the Kingdee Cosmic platform: LabelAp. */
package kd.bos.metadata.form.control;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp<Object> {
    @Override
    public Control buildRuntimeControl() {
        Label l = new Label();
        l.setKey(getKey());
        return l;
    }
}
