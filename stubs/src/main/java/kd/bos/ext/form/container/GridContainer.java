/* Stand-in for the Kingdee Cosmic platform: GridContainer. */
package kd.bos.ext.form.container;

import java.util.List;
import java.util.Map;

import kd.bos.form.control.Toolbar;

public class GridContainer extends Toolbar {
    public void addCards(List<Map<String, Object>> cards) {
        state.put("cards", cards == null ? 0 : cards.size());
    }

    public void reset(String layout) {
        state.put("layout", layout);
    }

    public void setDesignMode(boolean designMode) {
        state.put("designMode", designMode);
    }

    public void setIsDefaultVisible(boolean visible) {
        state.put("defaultVisible", visible);
    }
}
