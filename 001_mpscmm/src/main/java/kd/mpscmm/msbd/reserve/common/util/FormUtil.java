/*
 * Sets up form plumbing: a modal show parameter for the mscommon_colstree_select page that carries
 * a SelectParams map and a close callback, and before-F7-select listeners on basedata fields named
 * by key.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.mpscmm.msbd.reserve.common.colsAssist.SelectParams;

/**
 * @description 表单辅助类
 */
public class FormUtil {

    public static FormShowParameter readyColsTreePage(SelectParams params, CloseCallBack callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("mscommon_colstree_select");
        // Each entry of params.toMap() becomes a custom parameter that the opened page can read,
        // and the callback runs when that page closes.
        showParameter.getCustomParams().putAll(params.toMap());
        showParameter.setCloseCallBack(callBack);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        return showParameter;
    }

    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        // Only an AbstractFormPlugin can look up its controls, so any other listener is rejected
        // with an error that names its class.
        if (!(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener", "FormUtil_2", "mpscmm-mscommon-reserve", new Object[0]),
                    form.getClass().getSimpleName()));
        }
        AbstractFormPlugin localForm = (AbstractFormPlugin) form;
        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            BasedataEdit f7 = localForm.getControl(f7Name[i]);
            // A key with no matching control is skipped silently.
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }

    public static void addF7Listener(AbstractFormPlugin form, BeforeF7SelectListener listener, String... f7Name) {
        int len = f7Name.length;
        for(int i = 0; i < len; ++i) {
            // Each named control must be a BasedataEdit or the cast fails; this overload lets a
            // listener other than the form handle the F7 event.
            BasedataEdit f7Ctr = (BasedataEdit)form.getControl(f7Name[i]);
            if (f7Ctr != null) {
                f7Ctr.addBeforeF7SelectListener(listener);
            }
        }

    }

}
