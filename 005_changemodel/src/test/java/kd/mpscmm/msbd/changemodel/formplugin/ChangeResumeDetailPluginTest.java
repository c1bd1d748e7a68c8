/*
 * Builds change history detail records whose header and entry changes are stored as JSON text,
 * then opens msbd_changeresumedetail to check how it expands them into a paged tree. Record 501
 * has a changed header and twelve billentry rows: eleven have f '*' and one has '-'. Record 502
 * has a header only. In each step the next page click lands on page 2 and the previous page click
 * on page 1, which fits every step starting on page 1. The second test adds rows flagged '=' that
 * carry only a changed child, and checks that paging counts them like any other row.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.step;
import static kd.mpscmm.msbd.changemodel.ChangeModelTestData.values;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.mpscmm.msbd.changemodel.ChangeModelTestData;

/**
 * 变更履历详情：单据头与分录的变更 JSON 展开成表格，分录每页 10 行可翻页，在第一页再点上一页不变；没有分录变更时分录页签隐藏。
 */
class ChangeResumeDetailPluginTest {

    @BeforeEach
    void saveData() {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            JSONObject row = JSON.parseObject("{\"i\": \"" + (1001 + i) + "\", \"n\": \"物料明细\", \"l\": \"" + (i + 1) + "\", \"d\": \"\"}");
            // The first eleven rows get f '*' and a qty change from i to i+2; the row at index 11
            // gets '-' and no field change, which matches update0 counting 11 later.
            row.put("f", i < 11 ? "*" : "-");
            if (i < 11) {
                // For i = 0 the qty change reads from 0 to 2↑.
                row.put("qty", JSON.parseObject("{\"c\": \"数量\", \"o\": \"" + i + "\", \"n\": \"" + (i + 2) + "↑\", \"e\": \"*\"}"));
            }
            rows.add(row);
        }
        String head = "{\"i\": \"100\", \"n\": \"单据信息\", \"f\": \"*\", \"totalamount\": {\"c\": \"金额合计\", \"o\": \"100\", \"n\": \"170↑\", \"e\": \"*\"}}";
        JSONObject detail = JSON.parseObject("{\"id\": 501, \"srcbillid\": 100, \"srcbillno\": \"PC-1\", \"xbillid\": 200, \"xbillno\": \"PC-1_1\"}");
        detail.put("crdheadjson_tag", head);
        // The entry JSON is a map from entry name to its row list, serialised to text just like
        // the header.
        detail.put("crdentryjson_tag", JSON.toJSONString(Map.of("billentry", rows)));
        // Record 502 gets the same header but no crdentryjson_tag; this is the case checked for a
        // hidden entry tab.
        ChangeModelTestData.load("{\"msbd_changeresumedetail\": [" + detail.toJSONString() + ", {\"id\": 502, \"srcbillid\": 100,"
            + " \"xbillid\": 201, \"crdheadjson_tag\": " + JSON.toJSONString(head) + "}]}");
    }

    @Test
    @SuppressWarnings("unchecked")
    void historyIsShownAndPaged() throws Exception {
        // With 12 rows, sum0 reports 12 and pagecount0 reports 2 pages, which fits ten rows per
        // page.
        Map<String, Object> page2 = step("{\"form\": \"msbd_changeresumedetail\", \"pk\": 501, \"click\": \"nextpage0\"}");
        Map<String, Object> controls = (Map<String, Object>) page2.get("controls");
        assertEquals(Map.of("text", "共(12)条"), controls.get("sum0"));
        assertEquals(Map.of("text", "共(2)页"), controls.get("pagecount0"));
        assertEquals(Map.of("text", "修改(11)"), controls.get("update0"));
        assertEquals(2, values(page2).get("currentpagenum0"));
        List<Map<String, Object>> info = (List<Map<String, Object>>) values(page2).get("billxinfo");
        // billxinfo holds the header changes; its first row is the totalamount change, with
        // caption, old value and new value taken from the c, o and n keys.
        assertEquals("金额合计:100>170↑", info.get(0).get("fieldname") + ":" + info.get(0).get("oldvalue") + ">" + info.get(0).get("newvalue"));

        // Clicking previous page from the start leaves the page number at 1.
        Map<String, Object> page1 = step("{\"form\": \"msbd_changeresumedetail\", \"pk\": 501, \"click\": \"previouspage0\"}");
        assertEquals(1, values(page1).get("currentpagenum0"));
        // Page 1 has 20 tree rows for its ten entry rows, each carrying one qty change, which
        // makes two tree rows per entry row.
        assertEquals(20, ((List<Object>) values(page1).get("treeentryentity0")).size());

        Map<String, Object> headOnly = step("{\"form\": \"msbd_changeresumedetail\", \"pk\": 502}");
        // Without entry changes, entity0 is reported only as not visible.
        assertEquals(Map.of("visible", false), ((Map<String, Object>) headOnly.get("controls")).get("entity0"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void unchangedRowsWithChangedChildrenArePagedLikeOthers() throws Exception {
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < 12; i++) {
            JSONObject row = JSON.parseObject("{\"i\": \"" + (2001 + i) + "\", \"n\": \"物料明细\", \"l\": \"" + (i + 1) + "\", \"d\": \"\"}");
            // Rows 0 and 10 get f '=' and nothing but a subentry child flagged '-'; every other
            // row carries a qty change.
            if (i == 0 || i == 10) {
                row.put("f", "=");
                row.put("subentry", JSON.parseArray("[{\"f\": \"-\", \"n\": \"子明细\", \"l\": \"1\", \"d\": \"\"}]"));
            } else {
                row.put("f", "*");
                row.put("qty", JSON.parseObject("{\"c\": \"数量\", \"o\": \"" + i + "\", \"n\": \"" + (i + 2) + "↑\", \"e\": \"*\"}"));
            }
            rows.add(row);
        }
        JSONObject detail = JSON.parseObject("{\"id\": 503, \"srcbillid\": 100, \"xbillid\": 202}");
        detail.put("crdentryjson_tag", JSON.toJSONString(Map.of("billentry", rows)));
        ChangeModelTestData.load("{\"msbd_changeresumedetail\": [" + detail.toJSONString() + "]}");

        // The twelve rows still count as 12, so the rows flagged '=' are not dropped from the
        // paging.
        Map<String, Object> page2 = step("{\"form\": \"msbd_changeresumedetail\", \"pk\": 503, \"click\": \"nextpage0\"}");
        assertEquals(Map.of("text", "共(12)条"), ((Map<String, Object>) page2.get("controls")).get("sum0"));
        assertEquals(List.of("物料明细11_修改", "物料明细12_修改"), changedLines(page2));
        Map<String, Object> page1 = step("{\"form\": \"msbd_changeresumedetail\", \"pk\": 503, \"click\": \"previouspage0\"}");
        assertEquals(10, changedLines(page1).size());
    }

    @SuppressWarnings("unchecked")
    private static List<Object> changedLines(Map<String, Object> page) {
        List<Object> lines = new ArrayList<>();
        for (Map<String, Object> r : (List<Map<String, Object>>) values(page).getOrDefault("treeentryentity0", List.of())) {
            if (String.valueOf(r.get("seq_entry0")).endsWith("_修改")) {
                lines.add(r.get("seq_entry0"));
            }
        }
        return lines;
    }
}
