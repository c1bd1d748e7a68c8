/* Stand-in for the Kingdee Cosmic platform: BFRowLinkUpNode (a bill row and the rows it was made from). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

public class BFRowLinkUpNode {
    private final String entityKey;
    private final BFRowId rowId;
    private final List<BFRowLinkUpNode> sources = new ArrayList<>();

    public BFRowLinkUpNode(String entityKey, BFRowId rowId) {
        this.entityKey = entityKey;
        this.rowId = rowId;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public BFRowId getRowId() {
        return rowId;
    }

    /** The direct source rows. */
    public List<BFRowLinkUpNode> getSourceNodes() {
        return sources;
    }

    /** Every source row up the flow (direct sources first). */
    public List<BFRowLinkUpNode> findAllSourceNodes() {
        List<BFRowLinkUpNode> all = new ArrayList<>();
        for (BFRowLinkUpNode s : sources) {
            all.add(s);
        }
        for (BFRowLinkUpNode s : sources) {
            all.addAll(s.findAllSourceNodes());
        }
        return all;
    }

    @Override
    public String toString() {
        return entityKey + ":" + rowId;
    }
}
