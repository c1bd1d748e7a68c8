/*
 * Works with msmod_enumvalue records. It builds a modal, lookup-mode F7 list of those records for
 * one entity and column, and it turns loaded records into maps from dbvalue to colvalue. Both
 * loaders read through the business-data cache.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class EnumValueUtil {
    private final static String P_ENUM_VALUE = "msmod_enumvalue";

    /**
     * isMultiSelect decides whether several enum values may be picked; the dialog is fixed at 960
     * by 580 pixels and its title is hidden.
     */
    public static ListShowParameter getShowF7Param(String entityName, String colName, boolean isMultiSelect) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_listf7");
        lsp.setBillFormId(P_ENUM_VALUE);
        ListFilterParameter fs = getFs(entityName, colName);
        lsp.setListFilterParameter(fs);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setLookUp(true);
        lsp.setMultiSelect(isMultiSelect);
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        lsp.getOpenStyle().setInlineStyleCss(css);
        lsp.setShowTitle(false);
        return lsp;
    }

    private static ListFilterParameter getFs(String entityName, String colName) {
        ListFilterParameter lfp = new ListFilterParameter();
        // A record is listed only when its entity equals entityName and its enumcolflag equals
        // colName.
        QFilter fs = new QFilter("entity", "=", entityName);
        fs.and("enumcolflag", "=", colName);
        lfp.setFilter(fs);
        return lfp;
    }

    /**
     * Returns an empty map, not null, when no record has the given id; otherwise it returns one
     * entry.
     */
    public static Map<String, String> getSingleEnumValue(Object enumValueId) {
        Map<String, String> dataMap = new HashMap<>(1);
        DynamicObject data = BusinessDataServiceHelper.loadSingleFromCache(enumValueId, P_ENUM_VALUE);
        if (data != null) {
            dataMap.put(data.getString("dbvalue"), data.getString("colvalue"));
        }

        return dataMap;
    }

    public static Map<String, String> getEnumValue(Collection<Object> enumValueIds) {
        Map<Object, DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(enumValueIds.toArray(), P_ENUM_VALUE);
        Map<String, String> dataMap = new HashMap<>(16);
        if (datas != null) {
            for (DynamicObject data : datas.values()) {
                // Records that share a dbvalue overwrite each other, so the map can hold fewer
                // entries than there are ids, and entry order is not kept.
                dataMap.put(data.getString("dbvalue"), data.getString("colvalue"));
            }
        }

        return dataMap;
    }
}
