/*
 * Runs the tree builder on one fixed app list with two current apps. It checks the tree, the
 * focused node and the clicked node ids it reports.
 */
package kd.mpscmm.msbd.workbench.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.host.TreeExample;

/**
 * 应用树：由云、应用的 JSON 数组构造两级树，聚焦并点击当前应用节点；缺名称的应用不进树，不在树中的应用不点击。
 */
class TreeServiceImplTest {

    /**
     * One inner array holds cloud scmc followed by its apps. App x1 has no name.
     */
    private static final String APPS = """
        [[{"iscloud": true, "id": "scmc", "name": {"zh_CN": "供应链云"}},
          {"cloudid": "scmc", "id": "/JJVQ13HQZAJ", "number": "sm", "name": {"zh_CN": "销售管理"}},
          {"cloudid": "scmc", "id": "/JJVSQ/JV0ZJ", "number": "im", "name": {"zh_CN": "库存管理"}},
          {"cloudid": "scmc", "id": "x1", "number": "xx"}]]""";

    @Test
    @SuppressWarnings("unchecked")
    void buildsTreeAndClicksCurrentApp() throws Exception {
        Map<String, Object> im = TreeExample.run(JSON.parseArray(APPS), "im");
        List<Map<String, Object>> tree = (List<Map<String, Object>>) im.get("tree");
        assertEquals("供应链云", tree.get(0).get("text"));
        // Two children, because x1 is left out.
        assertEquals(2, ((List<?>) tree.get(0).get("children")).size());
        assertEquals("/JJVSQ/JV0ZJ", im.get("focused"));
        // The clicked id is the cloud id, "/", then the app id. This app id starts with "/", hence
        // the double slash.
        assertEquals(List.of("scmc//JJVSQ/JV0ZJ"), im.get("clicked"));

        Map<String, Object> pm = TreeExample.run((JSONArray) JSON.parseArray(APPS), "pm");
        assertNull(pm.get("focused"));
        assertEquals(List.of(), pm.get("clicked"));
    }
}
