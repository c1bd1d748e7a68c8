/*
 * Shows a message from the caller: on new data, the msg custom parameter becomes the content of
 * the fcontent HTML control.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;

public class BalOpResult extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter parameter = this.getView().getFormShowParameter();
        Html content = this.getControl("fcontent");
        content.setConent((String) parameter.getCustomParam("msg"));
    }
}
