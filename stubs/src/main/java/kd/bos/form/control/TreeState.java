/* Stand-in for the Kingdee Cosmic platform: TreeState. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

public class TreeState {
    private final List<String> checkedNodeIds = new ArrayList<>();
    private String focusNodeId;

    public List<String> getCheckedNodeIds() {
        return checkedNodeIds;
    }

    public String getFocusNodeId() {
        return focusNodeId;
    }

    public void setFocusNodeId(String focusNodeId) {
        this.focusNodeId = focusNodeId;
    }
}
