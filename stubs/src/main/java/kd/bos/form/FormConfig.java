/* Stand-in for the Kingdee Cosmic platform: FormConfig. */
package kd.bos.form;

import kd.bos.dataentity.entity.LocaleString;

public class FormConfig {
    private String formId;
    private String entityTypeId;
    private String appId;
    private LocaleString caption;

    public FormConfig() {
    }

    public FormConfig(String formId, String entityTypeId, String appId, String caption) {
        this.formId = formId;
        this.entityTypeId = entityTypeId;
        this.appId = appId;
        this.caption = new LocaleString(caption == null ? formId : caption);
    }

    public String getFormId() {
        return formId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }

    public void setEntityTypeId(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }
}
