/* Stand-in for the Kingdee Cosmic platform: FlexPanelAp. */
package kd.bos.metadata.form.container;

import java.util.Map;

public class FlexPanelAp extends ContainerAp<Object> {
    private String direction;
    private String justifyContent;
    private String alignItems;
    private String alignContent;
    private String overflow;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setJustifyContent(String justifyContent) {
        this.justifyContent = justifyContent;
    }

    public void setAlignItems(String alignItems) {
        this.alignItems = alignItems;
    }

    public void setAlignContent(String alignContent) {
        this.alignContent = alignContent;
    }

    public void setOverflow(String overflow) {
        this.overflow = overflow;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> m = super.createControl();
        m.put("direction", direction);
        m.put("justifyContent", justifyContent);
        m.put("alignItems", alignItems);
        m.put("alignContent", alignContent);
        m.put("overflow", overflow);
        return m;
    }
}
