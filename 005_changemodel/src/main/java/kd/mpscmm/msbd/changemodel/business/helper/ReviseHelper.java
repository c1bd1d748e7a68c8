/*
 * Supplies the default custom parameters for revising a bill in place, in the same name/type/val
 * layout as change-scheme parameters.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 单据修订辅助类
 */
public class ReviseHelper {

    private ReviseHelper() {
    }

    /**
     * 修订方案的缺省自定义参数：修订在业务单据上直接进行，按单据默认分录给出分录操作配置，
     * 格式与变更方案的自定义参数相同：[{name: 分录标识, type: "jsonarray", val: 分录操作配置 json}]
     *
     * @return 自定义参数列表
     */
    public static List<Map<String, String>> getCustomParameterList() {
        // A new list and map are built on each call, so callers may change the result without
        // affecting later calls.
        List<Map<String, String>> customParameterList = new ArrayList<>(1);
        Map<String, String> map = new HashMap<>(4);
        map.put("name", "billentry");
        map.put("type", "jsonarray");
        map.put("val", "{\"entry_toolbar\":\"tbmainentry\",\"btn_add\":\"addrow\",\"btn_modify\":\"modifyrow\","
                + "\"btn_delete\":\"deleterow\",\"srcid\":\"\",\"changetype\":\"\",\"entity\":\"billentry\"}");
        customParameterList.add(map);
        return customParameterList;
    }
}
