/* Stand-in host: what a user does on an open view in a scenario step (set a value, add a row, click, toolbar item,
   F7, hyperlink, close a child form with returned data). */
package kd.bos.host;

import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;

final class FormSteps {
    private FormSteps() {
    }

    /** key is "field", "field@row" or "field@row@parentRow". */
    static void set(HostView v, String key, Object value) {
        String[] parts = key.split("@");
        int row = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        int parentRow = parts.length > 2 ? Integer.parseInt(parts[2]) : -1;
        if (v.getControl(parts[0]) instanceof kd.bos.list.BillList && value instanceof JSONArray) { // rows selected
            kd.bos.list.BillList list = v.getControl(parts[0]);
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : (JSONArray) value) {
                ListSelectedRow r = new ListSelectedRow(HostData.toLongIfNumber(id));
                for (kd.bos.dataentity.entity.DynamicObject o : list.getRows()) {
                    if (String.valueOf(o.getPkValue()).equals(String.valueOf(id))) {
                        r.setNumber(o.getString("number"));
                        r.setName(o.getString("name"));
                    }
                }
                rows.add(r);
            }
            list.setSelectedRows(rows);
            return;
        }
        if (v.getControl(parts[0]) instanceof kd.bos.form.control.AttachmentPanel && value instanceof JSONArray) {
            upload(v.getControl(parts[0]), (JSONArray) value);
            return;
        }
        IDataEntityProperty p = v.model.getProperty(parts[0]);
        Object val = p == null ? value : HostData.value(p, value);
        v.model.setValue(parts[0], val, row, parentRow);
    }

    /** Files uploaded to an attachment panel: [{"name": .., "text": ..}] (text kept as the file's UTF-8 bytes). */
    private static void upload(kd.bos.form.control.AttachmentPanel panel, JSONArray files) {
        for (int i = 0; i < files.size(); i++) {
            JSONObject f = files.getJSONObject(i);
            byte[] bytes = String.valueOf(f.get("text")).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            String url = kd.bos.cache.CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(f.getString("name"), bytes, 3600);
            java.util.Map<String, Object> a = new java.util.LinkedHashMap<>();
            a.put("name", f.getString("name"));
            a.put("url", url);
            panel.getAttachmentData().add(a);
        }
    }

    static void addRow(HostView v, Object val) {
        if (val instanceof JSONObject) {
            JSONObject j = (JSONObject) val;
            int n = j.getIntValue("count") <= 0 ? 1 : j.getIntValue("count");
            v.model.batchCreateNewEntryRow(j.getString("entry"), n);
        } else {
            v.model.createNewEntryRow(String.valueOf(val));
        }
    }

    private static JSONObject controlMeta(HostView v, String key) {
        JSONObject controls = v.meta.getJSONObject("controls");
        return controls == null ? null : controls.getJSONObject(key);
    }

    static void click(HostView v, String key) {
        Control c = v.getControl(key);
        if (c != null) {
            c.click();
        }
        JSONObject cm = controlMeta(v, key);
        String op = cm == null ? null : cm.getString("operation");
        if (op == null && v.entityId != null && Operations.isOperation(v.entityId, key)) {
            op = key;
        }
        if (op != null) {
            v.invokeOperation(op);
        }
    }

    /** A toolbar item: fires beforeItemClick/itemClick on its toolbar, then runs the item's operation if it has one. */
    static void item(HostView v, String itemKey) {
        java.util.Map<String, Object> params = null;
        if (itemKey.startsWith("{")) { // {"key": item, "params": {...}}
            JSONObject j = JSONObject.parseObject(itemKey);
            itemKey = j.getString("key");
            params = j.getJSONObject("params");
        }
        String toolbarKey = null;
        String op = null;
        JSONObject controls = v.meta.getJSONObject("controls");
        if (controls != null) {
            for (String k : controls.keySet()) {
                Object items = controls.getJSONObject(k).get("items");
                if (items instanceof JSONObject && ((JSONObject) items).containsKey(itemKey)) {
                    toolbarKey = k;
                    op = ((JSONObject) items).getString(itemKey);
                } else if (items instanceof JSONArray && ((JSONArray) items).contains(itemKey)) {
                    toolbarKey = k;
                }
            }
        }
        if (op == null && v.entityId != null) {
            String bare = itemKey.startsWith("bar_") ? itemKey.substring(4) : itemKey;
            if (Operations.isOperation(v.entityId, bare)) {
                op = bare;
            }
        }
        List<Toolbar> toolbars = v.toolbars();
        Toolbar tb = toolbarKey != null ? v.getControl(toolbarKey) : toolbars.isEmpty() ? v.getControl("toolbarap") : null;
        boolean go = true;
        if (tb != null) {
            go = tb.itemClick(itemKey, op, params);
        } else {
            for (Toolbar t : toolbars) {
                go &= t.itemClick(itemKey, op, params);
            }
        }
        if (go && op != null) {
            v.invokeOperation(op);
        }
    }

    static void f7(HostView v, String field) {
        IDataEntityProperty p = v.model.getProperty(field);
        String ref = p instanceof BasedataProp ? ((BasedataProp) p).getBaseEntityId() : null;
        ListShowParameter lsp = ShowFormHelper.createShowListForm(ref, false);
        Control c = v.getControl(field);
        lsp.setCloseCallBack(new CloseCallBack(c, field));
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(c, p, -1, lsp);
        if (c instanceof BasedataEdit) {
            ((BasedataEdit) c).fireBeforeF7Select(e);
        }
        if (!e.isCancel()) {
            v.showForm(e.getFormShowParameter());
            v.pendingF7 = field;
        }
    }

    /** {"field": f, "row": r, "grid": entryKey}: a hyperlink in a list or an entry grid. */
    static void hyperlink(HostView v, JSONObject j) {
        String field = j.getString("field");
        int row = j.getIntValue("row");
        if (v.isList()) {
            ListSelectedRow current = v.getSelectedRows().isEmpty() ? null : v.getSelectedRows().get(0);
            HyperLinkClickArgs args = new HyperLinkClickArgs(new BillListHyperLinkClickEvent(v.billList(), field, row, current));
            v.each(p -> {
                if (p instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) p).billListHyperLinkClick(args);
                }
            });
            if (!args.isCancel() && current != null) {
                BillShowParameter bill = new BillShowParameter();
                bill.setFormId(v.entityId);
                bill.setPkId(current.getPrimaryKeyValue());
                v.showForm(bill);
            }
            return;
        }
        Control grid = v.getControl(j.getString("grid"));
        HyperLinkClickEvent e = new HyperLinkClickEvent(grid, field, row);
        if (grid instanceof AbstractGrid) {
            for (HyperLinkClickListener l : ((AbstractGrid) grid).getHyperLinkListeners()) {
                l.hyperLinkClick(e);
            }
        }
    }

    /** {"grid": entryKey, "row": r, "double": true?}: a click on an entry row (it becomes the current row). */
    static void rowClick(HostView v, JSONObject j) {
        String grid = j.getString("grid");
        int row = j.getIntValue("row");
        v.model.setEntryCurrentRowIndex(grid, row);
        Control c = v.getControl(grid);
        if (c instanceof AbstractGrid) {
            ((AbstractGrid) c).selectRows(row, true);
            RowClickEvent e = new RowClickEvent(c, row);
            for (RowClickEventListener l : ((AbstractGrid) c).getRowClickListeners()) {
                if (j.getBooleanValue("double")) {
                    l.entryRowDoubleClick(e);
                } else {
                    l.entryRowClick(e);
                }
            }
        }
    }

    /** The last form shown with a callback closes returning data ({"select": [ids]} returns list rows, a typed value
        such as {"kd.bos.metadata.entity.validation.ConditionValidation": {..}} an object of that class). */
    static void closeChild(HostView v, Object data) {
        List<FormShowParameter> shown = v.getShownForms();
        for (int i = shown.size() - 1; i >= 0; i--) {
            CloseCallBack cb = shown.get(i).getCloseCallBack();
            if (cb != null && !(cb.getPlugin() instanceof Control)) {
                Object ret = data;
                if (data instanceof JSONObject && ((JSONObject) data).containsKey("select")) {
                    ListSelectedRowCollection rows = new ListSelectedRowCollection();
                    for (Object id : ((JSONObject) data).getJSONArray("select")) {
                        rows.add(new ListSelectedRow(HostData.toLongIfNumber(id)));
                    }
                    ret = rows;
                } else if (data instanceof JSONObject && ServiceSteps.typed((JSONObject) data) != null) {
                    ret = ServiceSteps.typed((JSONObject) data);
                }
                v.fireClosed(cb, ret);
                return;
            }
        }
        if (v.pendingF7 != null && data instanceof JSONObject && ((JSONObject) data).containsKey("select")) {
            JSONArray ids = ((JSONObject) data).getJSONArray("select");
            set(v, v.pendingF7, ids.isEmpty() ? null : HostData.toLongIfNumber(ids.get(0)));
            v.pendingF7 = null;
            return;
        }
        throw new IllegalStateException("no shown form with a close callback");
    }
}
