/*
 * A form that lets the user set how a task subject text is assembled from rows, each holding a
 * constant and/or a bill field, joined by a split sign. afterBindData reads custom parameters from
 * the caller, offers the source entity's filter fields as bill-field choices, and caches a
 * field-name-to-caption map in the page cache. It then refills rows from any saved configuration.
 * Edits, row deletions and the initial load rebuild a preview string from the rows and that cached
 * map, so the combo items must be built before any preview is computed. OK checks each row and
 * returns the configuration to the parent form.
 */
package kd.mpscmm.msbd.workbench.formplugin.task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterField;
import kd.bos.form.IFormView;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

public class TaskSubjectConfigFormPlugin  extends AbstractFormPlugin {
    private static final String ENTRY_ENTITY = "entryentity";
    /**
     * Page-cache key for the JSON map of full field name to caption; createComboItems writes it
     * and setCodingExample reads it on later events.
     */
    private static final String CACHE_COMBO_ITEMS_MAP = "comboItemsMap";
    private static final String BILL_FIELD = "billfield";
    private static final String CONST_KEY = "const";
    private static final String CODING_EXAMPLE = "codingexample";
    private static final String SPLIT_SIGN = "splitsign";

    @Override
    public void initialize() {
        super.initialize();
        // Both buttons are registered here so that click receives their events.
        Button cancel = (Button)this.getControl("btncancel");
        cancel.addClickListener(this);
        Button ok = (Button)this.getControl("btnok");
        ok.addClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IFormView view = this.getView();
        // The caller passes the source entity number under this key; without it no field choices
        // or rows are built and the form becomes view-only.
        String entityNumber = (String)view.getFormShowParameter().getCustomParam("entryNumber");
        if (StringUtils.isEmpty(entityNumber)) {
            view.showErrorNotification(ResManager.loadKDString("\u672a\u7ed1\u5b9a\u6765\u6e90\u5355\u636e\u3002", "TaskSubjectConfigFormPlugin_0", "mpscmm-msbd-workbench", new Object[0]));
            view.setStatus(OperationStatus.VIEW);
            return;
        }
        // An absent flag means false, so every field outside a sub-entry is offered.
        Boolean genTaskByEntry = (Boolean)view.getFormShowParameter().getCustomParam("gentaskbyentry");
        if (genTaskByEntry == null) {
            genTaskByEntry = false;
        }
        String entryKey = (String)view.getFormShowParameter().getCustomParam("entrykey");
        List<ComboItem> comboItems = this.createComboItems(entityNumber, genTaskByEntry, entryKey);
        ComboEdit comboEdit = (ComboEdit)this.getControl("billfield");
        comboEdit.setComboItems(comboItems);
        // Runs after createComboItems because the preview it computes needs the cached caption
        // map.
        this.buildEntryData();
    }

    private void buildEntryData() {
        // Expected JSON shape is {"config":[{"const":..,"billfield":..},..],"split":..}, the same
        // keys click returns; an empty parameter leaves the grid empty.
        String taskSubjectConf = (String)this.getView().getFormShowParameter().getCustomParam("tasksubjectcfg");
        if (StringUtils.isNotEmpty(taskSubjectConf)) {
            Map taskSubjectConfMap = (Map)SerializationUtils.fromJsonString(taskSubjectConf, Map.class);
            List<Map<String,String>> taskSubjectConfList = (List)taskSubjectConfMap.getOrDefault("config", Collections.emptyList());
            Object splitSign = taskSubjectConfMap.getOrDefault("split", "");
            this.getView().getModel().setValue("splitsign", splitSign);
            // Rows are filled between beginInit and endInit, then both views are refreshed and the
            // preview is computed once explicitly instead of through propertyChanged.
            this.getView().getModel().beginInit();
            for (Map dataMap : taskSubjectConfList) {
                int newEntryRow = this.getView().getModel().createNewEntryRow(ENTRY_ENTITY);
                this.getView().getModel().setValue(BILL_FIELD, dataMap.get(BILL_FIELD), newEntryRow);
                this.getView().getModel().setValue(CONST_KEY, dataMap.get(CONST_KEY), newEntryRow);
            }
            this.getView().getModel().endInit();
            this.getView().updateView(ENTRY_ENTITY);
            this.getView().updateView(SPLIT_SIGN);
            this.setCodingExample();
        }
    }

    /**
     * Collects the keys of all sub-entry entities first so their fields can be excluded, then
     * turns the entity's filter fields into combo items valued by full field name and captioned by
     * full caption.
     */
    private List<ComboItem> createComboItems(String entityNumber, boolean genTaskByEntry, String entryKey) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, EntityType> allEntitys = entityType.getAllEntities();
        Set<String> subEntryKeySet = new HashSet<>(8);
        for (Map.Entry<String, EntityType> entityTypeEntry : allEntitys.entrySet()) {
            EntityType entityTypeEntryValue = entityTypeEntry.getValue();
            if (!(entityTypeEntryValue instanceof SubEntryType)) {
                continue;
            }
            subEntryKeySet.add(entityTypeEntry.getKey());
        }
        EntityTypeUtil typeUtil = new EntityTypeUtil();
        List<FilterField> filterFields = typeUtil.getFilterFields(entityType, false);
        List<ComboItem> comboItems = new ArrayList<>(filterFields.size());
        Map<String, String> comboItemsMap = new HashMap<>(filterFields.size());
        for (FilterField filterField : filterFields) {
            String entityKey = filterField.getEntityKey();
            // Skips sub-entry fields always; when tasks are generated per entry it also keeps only
            // fields on the given entry or on the header (key equals the entity number). Example:
            // entries e1 and e2, entryKey "e1": fields of e2 are dropped.
            if (subEntryKeySet.contains(entityKey) || genTaskByEntry && !entityKey.equals(entryKey) && !entityKey.equals(entityNumber)) continue;
            LocaleString caption = new LocaleString();
            caption.setLocaleValue(filterField.getFullFieldCaption());
            String fullFieldName = filterField.getFullFieldName();
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(caption);
            comboItem.setValue(fullFieldName);
            comboItems.add(comboItem);
            comboItemsMap.put(fullFieldName, caption.getLocaleValue());
        }
        // Stored as JSON in the page cache so the captions stay available to later events on this
        // page.
        this.getPageCache().put(CACHE_COMBO_ITEMS_MAP, SerializationUtils.toJsonString(comboItemsMap));
        return comboItems;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        // Name matching ignores case; any of these three changes rebuilds the preview.
        if (CONST_KEY.equalsIgnoreCase(propName) || BILL_FIELD.equalsIgnoreCase(propName) || SPLIT_SIGN.equalsIgnoreCase(propName)) {
            this.setCodingExample();
        }
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        IDataModel model = this.getModel();
        String key = c.getKey();
        if ("btncancel".equals(key)) {
            this.getView().close();
        } else if ("btnok".equals(key)) {
            // The preview is returned as currently shown; it is not recomputed here.
            String codingExample = (String)model.getValue(CODING_EXAMPLE);
            int size = model.getEntryRowCount(ENTRY_ENTITY);
            List<Map<String,String>> entryDataList = new ArrayList<>(size);
            for (int i = 0; i < size; ++i) {
                String constant = (String)model.getValue(CONST_KEY, i);
                String billFiled = (String)model.getValue(BILL_FIELD, i);
                // A row with neither value stops the whole confirmation: a tip names the row
                // 1-based (the third row gives 3) and the form stays open.
                if (StringUtils.isEmpty(constant) && StringUtils.isEmpty(billFiled)) {
                    String tipTpl = ResManager.loadKDString("\u89C4\u5219\u8BBE\u7F6E\u7B2C%1$s\u884C\uFF0C\u5E38\u91CF\u548C\u5355\u636E\u5B57\u6BB5\u4E0D\u80FD\u540C\u65F6\u4E3A\u7A7A\u3002", "TaskSubjectConfigFormPlugin_1", "mpscmm-msbd-workbench", new Object[0]);
                    this.getView().showTipNotification(String.format(tipTpl, new Object[]{i + 1}));
                    return;
                }
                Map<String,String> entryDataMap = new HashMap<>(2);
                entryDataMap.put(CONST_KEY, constant);
                entryDataMap.put(BILL_FIELD, billFiled);
                entryDataList.add(entryDataMap);
            }
            String splitSign = (String)model.getValue(SPLIT_SIGN);
            // Keys: "ex" holds the preview, "config" the rows in the shape buildEntryData reads
            // back, "split" the separator.
            Map<String,Object> retMap = new HashMap<>(4);
            retMap.put("ex", codingExample);
            retMap.put("config", entryDataList);
            retMap.put("split", splitSign);
            this.getView().returnDataToParent(retMap);
            this.getView().close();
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        this.setCodingExample();
    }

    /**
     * Builds the preview: before every row but the first it adds the split sign, then the row's
     * constant, then the caption of its bill field. Example: split "-", rows ("PO", none) and
     * (none, field captioned "Supplier") give "PO-Supplier".
     */
    private void setCodingExample() {
        IDataModel model = this.getView().getModel();
        int size = model.getEntryRowCount(ENTRY_ENTITY);
        // With no rows the preview is cleared instead of left stale.
        if (size == 0) {
            model.setValue(CODING_EXAMPLE, null);
            return;
        }
        StringBuilder appendNumber = new StringBuilder();
        String comboItemsMapStr = this.getPageCache().get(CACHE_COMBO_ITEMS_MAP);
        String splitSign = (String)model.getValue(SPLIT_SIGN);
        Map comboItemsMap = (Map)SerializationUtils.fromJsonString(comboItemsMapStr, Map.class);
        for (int i = 0; i < size; ++i) {
            if (i != 0 && StringUtils.isNotEmpty(splitSign)) {
                appendNumber.append(splitSign);
            }
            String constant = (String)model.getValue(CONST_KEY, i);
            if (StringUtils.isNotEmpty(constant)) {
                appendNumber.append(constant);
            }
            String fieldNumber = (String)model.getValue(BILL_FIELD, i);
            String fieldName = (String)comboItemsMap.get(fieldNumber);
            // A field with no entry in the cached map, or an unset field, adds nothing, yet the
            // separator for that row was already appended.
            if (!StringUtils.isNotEmpty(fieldName)) continue;
            appendNumber.append(fieldName);
        }
        String appendNumberString = appendNumber.toString();
        // drop a trailing separator
        if (StringUtils.isNotEmpty(splitSign) && appendNumberString.endsWith(splitSign)) {
            appendNumberString = appendNumberString.substring(0, appendNumberString.length() - 1);
        }
        model.setValue(CODING_EXAMPLE, appendNumberString);
        this.getView().updateView(CODING_EXAMPLE);
    }
}
