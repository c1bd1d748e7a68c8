/* Stand-in for the Kingdee Cosmic platform: ValueMapItem. */
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An item of a drop-down field: value and name. */
public class ValueMapItem {

    private String imageKey;
    private String value;
    private LocaleString name;

    public ValueMapItem() {
    }

    public ValueMapItem(String imageKey, String value, LocaleString name) {
        this.imageKey = imageKey;
        this.value = value;
        this.name = name;
    }

    public String getImageKey() {
        return imageKey;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
