/*
 * Reads the aggregate reserve settings from a single cached settings record, found by a fixed
 * primary key, and exposes them as a map and as typed accessors. The dimension field list is built
 * from a comma-separated string, with empty parts dropped and the rest sorted. The entry rows
 * give, for each related item, a total-quantity flag and a control level. Each accessor loads the
 * settings again instead of keeping a value between calls.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ReserveAggregateHelper {

    public static Map<String,Object> getAggregateConfig() {
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        String dimString = totalResDynamic.getString("dim");
        String isInIt = totalResDynamic.getString("isinit");
        Boolean isEnable = totalResDynamic.getBoolean("isenable");
        Boolean compatibleDetail = totalResDynamic.getBoolean("compatibledetail");

        // Splitting "b,,a" gives "b", "" and "a". The empty part is dropped and sorting gives [a,
        // b], so the same dimensions give the same order however they were entered.
        String[] dims = dimString.split(",");

        List<String> aggregateField = new ArrayList<>(dims.length);
        for (String value : dims) {
            if (StringUtils.isNotEmpty(value)) {
                aggregateField.add(value);
            }
        }
        Collections.sort(aggregateField);

        Map<String,Object> cfg = new HashMap<>(8);
        // The init flag is true only when isinit equals the string "1".
        cfg.put("isAggregateInit","1".equals(isInIt));
        cfg.put("isAggregate",isEnable);
        cfg.put("aggregateField", aggregateField);
        cfg.put("compatibleDetail", compatibleDetail);
        return cfg;
    }

    public static Map<String, Boolean> totalAggQty() {
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        DynamicObjectCollection entryentity = totalResDynamic.getDynamicObjectCollection("entryentity");
        Map<String,Boolean> acfg = new HashMap<>(8);

        // Keys are the relateditem values. If a related item appears twice, the later row
        // overwrites the earlier one.
        for (DynamicObject releationItem : entryentity) {
            acfg.put(releationItem.getString("relateditem"),releationItem.getBoolean("totalaggqty"));
        }

        return acfg;
    }

    public static Map<String, String> controLevel() {
        DynamicObject totalResDynamic = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(1406552222187325440L), "msmod_total_reserveset");
        DynamicObjectCollection entryentity = totalResDynamic.getDynamicObjectCollection("entryentity");
        Map<String,String> acfg = new HashMap<>(8);

        // Builds the same key set as totalAggQty, but the value is the row's controlevel string.
        for (DynamicObject releationItem : entryentity) {
            acfg.put(releationItem.getString("relateditem"),releationItem.getString("controlevel"));
        }

        return acfg;
    }

    public static boolean isAggregate() {
        Map<String, Object> cfg = ReserveAggregateHelper.getAggregateConfig();
        // Each call rebuilds the full configuration map only to read this one entry.
        return (boolean) cfg.get("isAggregate");
    }

    public static boolean isAggregateInit() {
        Map<String, Object> cfg = ReserveAggregateHelper.getAggregateConfig();
        return (boolean) cfg.get("isAggregateInit");
    }

    @SuppressWarnings("unchecked")
    public static List<String> getAggregateField() {
        Map<String, Object> cfg = ReserveAggregateHelper.getAggregateConfig();
        return (List<String>) cfg.get("aggregateField");
    }
}
