/* Stand-in for the Kingdee Cosmic platform: BFTrackerServiceHelper (business-flow links between bills). The
   links are kept in memory: a convert push records one per target entry row (addLink). */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.runtime.BFRowId;
import kd.bos.entity.botp.runtime.BFRowLinkUpNode;

public class BFTrackerServiceHelper {
    /** A link: target entity, bill, entry row from source entity, bill, entry row. */
    private static final List<Object[]> LINKS = Collections.synchronizedList(new ArrayList<>());

    private BFTrackerServiceHelper() {
    }

    public static void addLink(String srcEntity, Long srcBillId, Long srcEntryId, String tgtEntity, Long tgtBillId,
            Long tgtEntryId) {
        LINKS.add(new Object[] {tgtEntity, tgtBillId, tgtEntryId, srcEntity, srcBillId, srcEntryId});
    }

    public static void clear() {
        LINKS.clear();
    }

    private static List<Object[]> linksOf(String entity, Long billId, Long entryId) {
        List<Object[]> list = new ArrayList<>();
        synchronized (LINKS) {
            for (Object[] l : LINKS) {
                if (l[0].equals(entity) && l[1].equals(billId) && (entryId == null || entryId.equals(l[2]))) {
                    list.add(l);
                }
            }
        }
        return list;
    }

    private static BFRowLinkUpNode node(String entity, Long billId, Long entryId, Set<String> seen) {
        BFRowLinkUpNode n = new BFRowLinkUpNode(entity, new BFRowId(billId, billId, entryId));
        if (!seen.add(entity + "|" + billId + "|" + entryId)) {
            return n;
        }
        for (Object[] l : linksOf(entity, billId, entryId)) {
            n.getSourceNodes().add(node((String) l[3], (Long) l[4], (Long) l[5], seen));
        }
        return n;
    }

    /** One node per linked entry row of the bills, with its source rows. */
    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityName, String rowEntityName, Long[] billIds) {
        return loadLinkUpNodes(entityName, rowEntityName, billIds, null, null);
    }

    public static List<BFRowLinkUpNode> loadLinkUpNodes(String entityName, String rowEntityName, Long[] billIds,
            Long[] entryIds, OperateOption option) {
        Set<Long> entries = entryIds == null ? null : new HashSet<>(Arrays.asList(entryIds));
        Map<String, BFRowLinkUpNode> nodes = new LinkedHashMap<>();
        for (Long billId : billIds) {
            for (Object[] l : linksOf(entityName, billId, null)) {
                Long entryId = (Long) l[2];
                if (entries != null && !entries.contains(entryId)) {
                    continue;
                }
                nodes.computeIfAbsent(billId + "|" + entryId, k -> node(entityName, billId, entryId, new HashSet<>()));
            }
        }
        return new ArrayList<>(nodes.values());
    }

    /** Per bill: a bill-level node whose sources are its rows' sources (findAllSourceNodes goes up the flow). */
    public static Map<Long, BFRowLinkUpNode> loadBillLinkUpNodes(String entityName, Long[] billIds,
            boolean onlyDirect) {
        Map<Long, BFRowLinkUpNode> map = new LinkedHashMap<>();
        for (Long billId : billIds) {
            BFRowLinkUpNode billNode = new BFRowLinkUpNode(entityName, new BFRowId(billId, billId, null));
            for (BFRowLinkUpNode row : loadLinkUpNodes(entityName, null, new Long[] {billId})) {
                billNode.getSourceNodes().addAll(row.getSourceNodes());
            }
            map.put(billId, billNode);
        }
        return map;
    }

    /** The source bills up the flow, by source entity. */
    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] billIds) {
        Map<String, HashSet<Long>> map = new HashMap<>();
        for (BFRowLinkUpNode row : loadLinkUpNodes(entityName, null, billIds)) {
            for (BFRowLinkUpNode src : row.findAllSourceNodes()) {
                map.computeIfAbsent(src.getEntityKey(), k -> new HashSet<>()).add(src.getRowId().getBillId());
            }
        }
        return map;
    }
}
