/*
 * Registers a form plugin as the before-F7-select listener on each named basedata control. The
 * listener must also be an AbstractFormPlugin, and names with no matching control are skipped.
 */
package kd.mpscmm.msbd.common.utils;

import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtil {
    public static void addF7Listener(BeforeF7SelectListener form, String... f7Name) {
        AbstractFormPlugin localForm = (AbstractFormPlugin) form;

        int len = f7Name.length;
        for (int i = 0; i < len; i++) {
            BasedataEdit f7 = (BasedataEdit) localForm.getControl(f7Name[i]);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }
}
