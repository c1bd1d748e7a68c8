/* Stand-in for the Kingdee Cosmic platform: ConditionValidation. */
package kd.bos.metadata.entity.validation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

/** A validation rule by condition (expression) configured on a bill. */
public class ConditionValidation {
    private String id;
    private boolean enabled = true;
    private LocaleString description;
    private LocaleString message;
    private String expression;
    private String level = "Error";

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = Boolean.TRUE.equals(enabled);
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        this.description = description;
    }

    public LocaleString getMessage() {
        return message;
    }

    public void setMessage(LocaleString message) {
        this.message = message;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    /** The validation as the map a validator receives (getValidation()). */
    public Map<String, Object> createValidate() {
        Map<String, Object> m = new HashMap<>();
        m.put("id", id);
        m.put("expression", expression);
        m.put("description", description == null ? null : description.getLocaleValue());
        m.put("message", message == null ? null : message.getLocaleValue());
        m.put("level", level);
        m.put("enabled", enabled);
        return m;
    }
}
