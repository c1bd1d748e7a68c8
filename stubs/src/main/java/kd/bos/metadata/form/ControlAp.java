/* Stand-in for the Kingdee Cosmic platform: ControlAp. */
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

/** Designer description of a control; createControl gives the map the client receives. */
public class ControlAp<T> {
    private String id;
    private String key;
    private LocaleString name;
    private boolean hidden;
    private Style style;
    private int grow = -1;
    private int shrink = -1;
    private int index;
    private int zIndex;
    private boolean clickable;
    private LocaleString width;
    private LocaleString height;
    private String foreColor;
    private int fontSize;
    private String fontWeight;
    private String textAlign;

    public String getId() {
        return id == null ? key : id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public Style getStyle() {
        return style;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    public void setGrow(int grow) {
        this.grow = grow;
    }

    public void setShrink(int shrink) {
        this.shrink = shrink;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setZIndex(int zIndex) {
        this.zIndex = zIndex;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setHeight(LocaleString height) {
        this.height = height;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public void setFontWeight(String fontWeight) {
        this.fontWeight = fontWeight;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** The control's description as a map (id, key, type, name and the set properties). */
    public Map<String, Object> createControl() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", getId());
        m.put("key", key);
        m.put("type", getClass().getSimpleName().replaceAll("Ap$", "").toLowerCase());
        if (name != null) {
            m.put("name", name.getLocaleValue());
        }
        if (hidden) {
            m.put("hidden", true);
        }
        if (grow >= 0) {
            m.put("grow", grow);
        }
        if (shrink >= 0) {
            m.put("shrink", shrink);
        }
        m.put("index", index);
        if (zIndex != 0) {
            m.put("zIndex", zIndex);
        }
        if (clickable) {
            m.put("clickable", true);
        }
        if (width != null) {
            m.put("width", width.getLocaleValue());
        }
        if (height != null) {
            m.put("height", height.getLocaleValue());
        }
        if (foreColor != null) {
            m.put("foreColor", foreColor);
        }
        if (fontSize != 0) {
            m.put("fontSize", fontSize);
        }
        if (fontWeight != null) {
            m.put("fontWeight", fontWeight);
        }
        if (textAlign != null) {
            m.put("textAlign", textAlign);
        }
        return m;
    }

    /** The runtime control this description makes. */
    public Control buildRuntimeControl() {
        Control c = new Control();
        c.setKey(key);
        return c;
    }
}
