/*
 * Colours the background of changed fields on a form, or clears that colour. The change map's
 * outer key is either "HEAD" for header fields or an entry grid's control key, and each value maps
 * a row key to the field keys that changed in that row. Header fields are recoloured one at a time
 * through control metadata. Entry fields get one batch of row-indexed cell styles per grid. The
 * XBill variants find entry rows through a source column named in the form's custom parameters
 * instead of the primary key, and XBill clearing works from a plain list of field keys.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;

public class ChangeContentHelper {

    /**
     * Every changed field gets the same fixed colour "#ffebd2".
     */
    public static void markChangeField(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        markChangeFieldByColor(view, logFieldsMap, "#ffebd2");
    }

    /**
     * Runs the same walk as marking but writes a null colour in place of "#ffebd2".
     */
    public static void clearChangeFieldMark(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        markChangeFieldByColor(view, logFieldsMap, null);
    }

    /**
     * For "HEAD", the inner map's keys are ignored and every listed field is recoloured. For an
     * entry, the inner keys must be row primary keys in string form.
     */
    private static void markChangeFieldByColor(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap, String color) {
        if (view == null || logFieldsMap == null) {
            return;
        }
        // Builds the metadata payload {"item": {"bc": color}} once and reuses it for every header
        // field.
        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", color);
        fieldMap.put("item", itemMap);
        for (Map.Entry<String, Map<String, List<String>>> row : logFieldsMap.entrySet()) {
            if ("HEAD".equals(row.getKey())) {
                Map<String, List<String>> value = row.getValue();
                if (value != null) {
                    for (List<String> fields : value.values()) {
                        for (String field : fields) {
                            view.updateControlMetadata(field, fieldMap);
                        }
                    }
                }
                // Skips the entry-grid handling so "HEAD" is never looked up as a grid control.
                continue;
            }
            // Any outer key other than "HEAD" is cast to an EntryGrid, so it must name a grid
            // control.
            EntryGrid entryGrid = (EntryGrid) view.getControl(row.getKey());
            List<CellStyle> cellStyles = new ArrayList<>();
            Map<String, List<String>> value = row.getValue();
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            // Counts every row, matched or not, so each style's row index matches the row's
            // position in the grid. With pks 10, 11 and 12 and a map of {"12": ["qty"]}, one style
            // is made for row 2, field qty.
            int i = 0;
            for (DynamicObject dyn : dataEntitys) {
                List<String> fields = value.get(String.valueOf(dyn.getPkValue()));
                if (fields != null) {
                    for (String field : fields) {
                        CellStyle item = new CellStyle();
                        item.setFieldKey(field);
                        item.setRow(i);
                        item.setBackColor(color);
                        cellStyles.add(item);
                    }
                }
                i++;
            }
            // Applies all styles for this grid in one call, and passes an empty list when no row
            // matched.
            entryGrid.setCellStyle(cellStyles);
        }
    }


    public static void markChangeField4XBill(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap) {
        markChangeFieldByColor4XBill(view, logFieldsMap, "#ffebd2");
    }

    /**
     * Needs no change map, because it resets every listed field on the header and on every entry
     * row.
     */
    public static void clearChangeFieldMark4XBill(IFormView view, String[] canLogFields) {
        if (view == null || canLogFields == null) {
            return;
        }

        MainEntityType dataEntityType = view.getModel().getDataEntityType();
        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", null);
        fieldMap.put("item", itemMap);
        // Groups entry fields under their entry's name, which is later used as the grid control
        // key.
        Map<String, Set<String>> entryFields = new HashMap<>(8);
        for (String field : canLogFields) {
            IDataEntityProperty property = dataEntityType.findProperty(field);
            // Field keys that the form's entity type cannot resolve are skipped.
            if (property != null) {
                IDataEntityType parent = property.getParent();
                if ((parent instanceof EntryType)) {
                    Set<String> fields = entryFields.computeIfAbsent(parent.getName(), k -> new HashSet<>(8));
                    fields.add(field);
                } else {
                    view.updateControlMetadata(field, fieldMap);
                }

            }
        }

        for (Iterator<Map.Entry<String, Set<String>>> it = entryFields.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Set<String>> next = it.next();
            Set<String> fields = next.getValue();
            EntryGrid entryGrid = (EntryGrid) view.getControl(next.getKey());
            List<CellStyle> cellStyles = new ArrayList<>();
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            // Makes a null-colour style for every field on every row, so 3 rows and 2 fields give
            // 6 styles.
            for (int i = 0; i < dataEntitys.length; i++) {
                if (fields != null) {
                    for (String field : fields) {
                        CellStyle item = new CellStyle();
                        item.setFieldKey(field);
                        item.setRow(i);
                        item.setBackColor(null);
                        cellStyles.add(item);
                    }
                }
            }
            entryGrid.setCellStyle(cellStyles);
        }
    }


    /**
     * Differs from markChangeFieldByColor only in how entry rows are matched: through the value of
     * a per-entry source property instead of the primary key.
     */
    private static void markChangeFieldByColor4XBill(IFormView view, Map<String, Map<String, List<String>>> logFieldsMap, String color) {
        if (view == null || logFieldsMap == null) {
            return;
        }
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();

        Map<String, Object> fieldMap = new HashMap<>();
        Map<String, Object> itemMap = new HashMap<>();
        itemMap.put("bc", color);
        fieldMap.put("item", itemMap);
        // Maps each entry key to a settings map whose "srcid" entry names the row property used
        // for matching.
        Map<String, Map<String, String>> entryAndOp = (Map<String, Map<String, String>>) customParams.get("XBillEntryAndOp");
        // Without this parameter nothing is coloured at all, not even the header fields.
        if (entryAndOp == null) {
            return;
        }
        for (Iterator<Map.Entry<String, Map<String, List<String>>>> it = logFieldsMap.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Map<String, List<String>>> row = it.next();
            if ("HEAD".equals(row.getKey())) {
                Map<String, List<String>> value = row.getValue();
                if (value != null) {
                    for (List<String> fields : value.values()) {
                        for (String field : fields) {
                            view.updateControlMetadata(field, fieldMap);
                        }
                    }
                }
                continue;
            }
            EntryGrid entryGrid = (EntryGrid) view.getControl(row.getKey());
            Map<String, String> map = entryAndOp.get(row.getKey());
            // Entries with no settings or a blank "srcid" are left unstyled.
            if (map == null) {
                continue;
            }
            String srcId = map.get("srcid");
            if (StringUtils.isBlank(srcId)) {
                continue;
            }

            List<CellStyle> cellStyles = new ArrayList<>();
            Map<String, List<String>> value = row.getValue();
            DynamicObject[] dataEntitys = entryGrid.getEntryData().getDataEntitys();
            int i = 0;
            for (DynamicObject dyn : dataEntitys) {
                // The row's source value is turned into a string to look up the inner map. If
                // "srcid" names a property holding 1001 on a row, the fields listed under "1001"
                // are coloured on that row.
                List<String> fields = value.get(String.valueOf(dyn.get(srcId)));
                if (fields != null) {
                    for (String field : fields) {
                        CellStyle item = new CellStyle();
                        item.setFieldKey(field);
                        item.setRow(i);
                        item.setBackColor(color);
                        cellStyles.add(item);
                    }
                }
                i++;
            }
            entryGrid.setCellStyle(cellStyles);
        }
    }
}
