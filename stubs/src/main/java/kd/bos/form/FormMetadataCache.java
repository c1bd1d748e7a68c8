/* Stand-in for the Kingdee Cosmic platform: FormMetadataCache. */
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class FormMetadataCache {
    /** The form's config from its metadata (entity = "entity" key or the form key itself; app = "app" or key prefix). */
    public static FormConfig getFormConfig(String formId) {
        JSONObject meta = Metadata.json(formId);
        if (meta == null) {
            return null;
        }
        String entity = meta.getString("entity");
        String app = meta.getString("app");
        if (app == null && formId.contains("_")) {
            app = formId.substring(0, formId.indexOf('_'));
        }
        return new FormConfig(formId, entity == null ? formId : entity, app, meta.getString("name"));
    }
}
