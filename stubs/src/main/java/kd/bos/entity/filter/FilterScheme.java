/* Stand-in for the Kingdee Cosmic platform: FilterScheme. */
package kd.bos.entity.filter;

import kd.bos.dataentity.entity.LocaleValue;

/** A saved filter scheme of a list (its condition JSON in "scheme"). */
public class FilterScheme {

    private String id;
    private String formId;
    private String schemeName;
    private long userId;
    private boolean defaultValue;
    private String scheme;
    private boolean share;
    private boolean nextEntryScheme;
    private int seq;
    private String entryEntity;
    private boolean fixed;
    private java.util.Date createTime;
    private java.util.Date modifyTime;
    private String description;
    private final LocaleValue<FilterSchemeL> localeFilterScheme = new LocaleValue<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public boolean isDefault() {
        return defaultValue;
    }

    public void setDefault(boolean value) {
        this.defaultValue = value;
    }

    public String getScheme() {
        return scheme;
    }

    public void setScheme(String scheme) {
        this.scheme = scheme;
    }

    public boolean isShare() {
        return share;
    }

    public void setShare(boolean share) {
        this.share = share;
    }

    public boolean isNextEntryScheme() {
        return nextEntryScheme;
    }

    public void setNextEntryScheme(boolean nextEntryScheme) {
        this.nextEntryScheme = nextEntryScheme;
    }

    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    public void setEntryEntity(String entryEntity) {
        this.entryEntity = entryEntity;
    }

    public boolean isFixed() {
        return fixed;
    }

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    public java.util.Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(java.util.Date createTime) {
        this.createTime = createTime;
    }

    public java.util.Date getModifyTime() {
        return modifyTime;
    }

    public void setModifyTime(java.util.Date modifyTime) {
        this.modifyTime = modifyTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LocaleValue<FilterSchemeL> getLocaleFilterScheme() {
        return localeFilterScheme;
    }
}
