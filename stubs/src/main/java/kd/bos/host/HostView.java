/* Stand-in host: the view of an open form or list. It holds the model, controls and plug-ins, and records what the
   plug-ins do (control states, messages, confirmations, forms shown, data returned, operations run). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.SessionManager;

/**
 * Keeps a form or list view in memory instead of driving a client. Each view registers itself
 * under its page id in the current session. It builds controls lazily through FormHost, lets
 * plug-ins swap them in onGetControl, and passes events to every AbstractFormPlugin among its
 * plug-ins. An operation looks up its type in Operations, runs beforeDoOperation, then closes the
 * view, reloads it, or executes against the selected list rows or the model's bill, and ends with
 * afterDoOperation. Confirmations and client callbacks wait for the caller to answer through
 * answer() and fireClientCallBack; callbacks asked for during a closed callback are queued until
 * it ends.
 */
public class HostView implements IFormView {
    final FormShowParameter parameter;
    final JSONObject meta;
    final String entityId;
    final HostView parent;
    final List<Object> plugins = new ArrayList<>();
    AbstractFormDataModel model;
    OperationStatus status;
    boolean closed;
    Object returnData;
    String pendingF7;
    final List<Map<String, Object>> children = new ArrayList<>();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final PageCache pageCache = new PageCache(this);
    private final List<String> messages = new ArrayList<>();
    private final List<Map<String, Object>> confirms = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String> operations = new ArrayList<>();
    private final Map<String, Object> viewStates = new LinkedHashMap<>();

    HostView(FormShowParameter parameter, JSONObject meta, String entityId, HostView parent) {
        this.parameter = parameter;
        this.meta = meta == null ? new JSONObject() : meta;
        this.entityId = entityId;
        this.parent = parent;
        this.status = parameter.getStatus();
        SessionManager.getCurrent().put(parameter.getPageId(), this);
    }

    /** Calls fn on every form plug-in of the view. */
    void each(Consumer<AbstractFormPlugin> fn) {
        for (Object p : new ArrayList<>(plugins)) {
            if (p instanceof AbstractFormPlugin) {
                fn.accept((AbstractFormPlugin) p);
            }
        }
    }

    public List<Object> getPlugins() {
        return plugins;
    }

    // ------------------------------------------------------------------ IFormView

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public String getEntityId() {
        return entityId;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        if (key == null) {
            return null;
        }
        Control c = controls.get(key);
        if (c == null) {
            c = FormHost.newControl(this, key);
            if (c == null) {
                return null;
            }
            c.setKey(key);
            c.setView(this);
            OnGetControlArgs args = new OnGetControlArgs(this, key, c);
            each(p -> p.onGetControl(args));
            c = args.getControl() == null ? c : args.getControl();
            controls.put(key, c);
        }
        return (T) c;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == IPageCache.class) {
            return (T) pageCache;
        }
        if (type == IClientViewProxy.class) {
            return (T) new IClientViewProxy() {
                @Override
                public void addAction(String action, Object param) {
                    viewStates.put("action:" + action, String.valueOf(param));
                    if ("addClientCallBack".equals(action) && param instanceof Map) { // the client calls back at once
                        fireClientCallBack(String.valueOf(((Map<?, ?>) param).get("name")));
                    }
                }

                @Override
                public Object getViewState(String key) {
                    return viewStates.get(key);
                }

                @Override
                public void setFieldProperty(String key, String property, Object value) {
                    state(key).put(property, String.valueOf(value));
                }
            };
        }
        return null;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        HostView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    @Override
    public OperationStatus getStatus() {
        return status;
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
    }

    private Map<String, Object> state(String key) {
        Control c = getControl(key);
        return c == null ? new LinkedHashMap<>() : c.getState();
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String k : keys) {
            state(k).put("enable", enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int rowIndex, String... keys) {
        for (String k : keys) {
            state(k).put("enable@" + rowIndex, enable);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String k : keys) {
            state(k).put("visible", visible);
        }
    }

    /**
     * Does nothing here, whereas in the platform updateView pushes the model's current values to
     * the client; only the model itself changes.
     */
    @Override
    public void updateView() {
    }

    /**
     * Like the overload above, the named control is not refreshed here; nothing is sent.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void updateView(String key, int rowIndex) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        Map<String, Object> merged = controlMetas.computeIfAbsent(key, k -> new LinkedHashMap<>());
        merged.putAll(metadata); // the client merges updates: later values win, earlier ones stay
        state(key).put("metadata", String.valueOf(merged));
    }

    private final Map<String, Map<String, Object>> controlMetas = new LinkedHashMap<>();

    @Override
    public void showForm(FormShowParameter p) {
        if (p.getParentPageId() == null) {
            p.setParentPageId(getPageId());
        }
        if (p.getParentFormId() == null) {
            p.setParentFormId(getFormId());
        }
        shownForms.add(p);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        each(p -> p.beforeClosed(e));
        if (e.isCancel()) {
            return;
        }
        closed = true;
        CloseCallBack cb = parameter.getCloseCallBack();
        if (parent != null && cb != null) {
            parent.fireClosed(cb, returnData);
        }
        SessionManager.getCurrent().remove(getPageId());
    }

    /** The child form with this callback closed: fires closedCallBack on the plug-in that asked for it. */
    public void fireClosed(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        closing++;
        try {
            each(p -> {
                if (cb.getPlugin() == null || cb.getPlugin() == p || p.getClass().getName().equals(cb.getClassName())) {
                    p.closedCallBack(e);
                }
            });
        } finally {
            closing--;
        }
        while (closing == 0 && !pendingClientCallBacks.isEmpty()) {
            fireClientCallBack(pendingClientCallBacks.remove(0));
        }
    }

    /** Client callbacks asked for while a closed callback runs come after it, as the client's answer does. */
    private int closing;
    private final List<String> pendingClientCallBacks = new ArrayList<>();

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        JSONObject op = Operations.operation(entityId, operateKey);
        FormOperate operate = "quote".equals(op.getString("class")) // the supply-chain fetch-price operation
                ? new kd.bos.ext.scmc.operation.quote.QuoteOp(operateKey, op.getString("type"), entityId)
                : new FormOperate(operateKey, op.getString("type"), entityId);
        operate.setOption(option);
        operate.setView(this);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, getSelectedRows());
        each(p -> p.beforeDoOperation(before));
        OperationResult result;
        if (before.isCancel()) {
            operations.add(operateKey + ": cancelled" + (before.getCancelMessage() == null ? "" : " " + before.getCancelMessage()));
            return null;
        }
        String type = op.getString("type");
        if ("close".equals(type)) {
            result = new OperationResult();
            close();
        } else if ("refresh".equals(type)) {
            result = new OperationResult();
            FormHost.reload(this);
        } else if (isList()) {
            result = Operations.execute(operateKey, entityId, getSelectedRows().getPrimaryKeyValues(), operate.getOption());
            if (!result.getSuccessPkIds().isEmpty()) {
                FormHost.reload(this);
            }
        } else if (model != null && model.getDataEntity() != null && Operations.isOperation(entityId, operateKey)) {
            result = Operations.execute(operateKey, entityId, new DynamicObject[] {model.getDataEntity()},
                    operate.getOption());
            Object pk = model.getDataEntity().getPkValue();
            if (result.isSuccess() && pk != null && !"0".equals(String.valueOf(pk))) {
                status = OperationStatus.EDIT;
                storeAttachments(pk);
            }
        } else {
            result = new OperationResult();
        }
        result.setOperateKey(operateKey);
        if (result.getCustomData() instanceof InteractionContext) {
            InteractionContext ic = (InteractionContext) result.getCustomData();
            FormShowParameter ask = new FormShowParameter();
            ask.setFormId(ic.getCustShowFormId());
            ask.setCustomParams(ic.getCustShowParameter());
            ask.getOpenStyle().setShowType(kd.bos.form.ShowType.Modal);
            showForm(ask);
        }
        operations.add(operateKey + ": " + (result.isSuccess() ? "success" : "failed") + messagesOf(result));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
        each(p -> p.afterDoOperation(after));
        return result;
    }

    /** A saved bill keeps the files uploaded to its attachment panels (moved from the temp cache to the file service). */
    private void storeAttachments(Object pk) {
        for (Control c : controls.values()) {
            if (!(c instanceof kd.bos.form.control.AttachmentPanel)) {
                continue;
            }
            List<Map<String, Object>> uploaded = ((kd.bos.form.control.AttachmentPanel) c).getAttachmentData();
            List<Map<String, Object>> stored = new ArrayList<>();
            for (Map<String, Object> a : uploaded) {
                Map<String, Object> file = new LinkedHashMap<>(a);
                file.put("url", kd.bos.servicehelper.AttachmentServiceHelper.saveTempToFileService((String) a.get("url"),
                        Metadata.entityType(entityId).getAppId(), entityId, pk, (String) a.get("name")));
                stored.add(file);
            }
            if (!stored.isEmpty()) {
                kd.bos.servicehelper.AttachmentServiceHelper.upload(entityId, pk, c.getKey(), stored);
                uploaded.clear();
            }
        }
    }

    static String messagesOf(OperationResult r) {
        StringBuilder sb = new StringBuilder();
        if (r.getMessage() != null) {
            sb.append(" ").append(r.getMessage());
        }
        for (IOperateInfo i : r.getAllErrorOrValidateInfo()) {
            if (!String.valueOf(i.getMessage()).equals(r.getMessage())) {
                sb.append(" | ").append(i.getMessage());
            }
        }
        return sb.toString();
    }

    @Override
    public void showMessage(String message) {
        messages.add("message: " + message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        messages.add("message(" + type + "): " + message + (detail == null ? "" : " / " + detail));
    }

    @Override
    public void showTipNotification(String message) {
        messages.add("tip: " + message);
    }

    /**
     * The delay, which in the platform sets how long the tip stays on screen, is ignored; only the
     * text is recorded.
     */
    @Override
    public void showTipNotification(String message, Integer delay) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        messages.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        messages.add("success: " + message);
    }

    /**
     * The delay is ignored here as well, unlike the platform, where it sets how long the
     * notification stays on screen.
     */
    @Override
    public void showSuccessNotification(String message, Integer delay) {
        showSuccessNotification(message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, null, options, ConfirmTypes.Default, listener, null, null);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps) {
        showConfirm(message, detail, options, types, listener, btnNameMaps, null);
    }

    /**
     * Only the message, options, listener, callback id and custom value are kept; the detail,
     * confirm type and button names are dropped, though the platform uses them to build the
     * dialog.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNameMaps, String customValue) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("message", message);
        c.put("options", String.valueOf(options));
        c.put("callBackId", listener == null ? null : listener.getCallBackId());
        c.put("listener", listener);
        c.put("customValue", customValue);
        confirms.add(c);
    }

    /** Answers the last open confirmation (Yes, No, OK, Cancel): fires confirmCallBack on its plug-in. */
    public void answer(String answer) {
        Map<String, Object> c = null;
        for (Map<String, Object> open : confirms) {
            c = open.containsKey("answer") ? c : open;
        }
        if (c == null) {
            throw new IllegalStateException("no confirmation to answer");
        }
        c.put("answer", answer);
        ConfirmCallBackListener l = (ConfirmCallBackListener) c.remove("listener");
        if (l == null) {
            return;
        }
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), MessageBoxResult.valueOf(answer),
                (String) c.get("customValue"));
        each(p -> {
            if (l.getPlugin() == null || l.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        });
    }

    @Override
    public void showProgressLoading(LocaleString message, int percent) {
        messages.add("progress " + percent + "%: " + (message == null ? "" : message.getLocaleValue()));
    }

    /**
     * Does nothing, so a progress line recorded by showProgressLoading stays in the messages and
     * no loading state is cleared.
     */
    @Override
    public void hideLoading() {
    }

    @Override
    public void download(String url) {
        messages.add("download: " + url);
    }

    @Override
    public void addClientCallBack(String name) {
        viewStates.put("clientCallBack", name);
        fireClientCallBack(name);
    }

    @Override
    public void sendFormAction(IFormView view) {
    }

    // ------------------------------------------------------------------ list (IListView in HostListView)

    boolean isList() {
        return parameter instanceof kd.bos.list.ListShowParameter;
    }

    List<kd.bos.form.control.Toolbar> toolbars() {
        List<kd.bos.form.control.Toolbar> r = new ArrayList<>();
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.Toolbar) {
                r.add((kd.bos.form.control.Toolbar) c);
            }
        }
        return r;
    }

    BillList billList() {
        return getControl("billlistap");
    }

    public String getBillFormId() {
        return entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return isList() ? billList().getSelectedRows() : new ListSelectedRowCollection();
    }

    public ListSelectedRowCollection getCurrentListAllRowCollection() {
        ListSelectedRowCollection all = new ListSelectedRowCollection();
        for (DynamicObject o : listRows) {
            all.add(new kd.bos.entity.datamodel.ListSelectedRow(o.getPkValue()));
        }
        return all;
    }

    public Object getFocusRowPkId() {
        return getSelectedRows().isEmpty() ? null : getSelectedRows().get(0).getPrimaryKeyValue();
    }

    public void refresh() {
        FormHost.reload(this);
    }

    DynamicObjectCollection listRows = new DynamicObjectCollection();

    // ------------------------------------------------------------------ report

    /** The client answers a client callback: clientCallBack(name) on the plug-ins. */
    void fireClientCallBack(String name) {
        if (closing > 0) {
            pendingClientCallBacks.add(name);
            return;
        }
        kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name);
        each(p -> p.clientCallBack(e));
    }

    /** What the view shows and recorded, for printing. */
    public Map<String, Object> describe() {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("form", getFormId());
        if (entityId != null && !entityId.equals(getFormId())) {
            d.put("entity", entityId);
        }
        if (!isList()) {
            d.put("status", String.valueOf(status));
        }
        if (closed) {
            d.put("closed", true);
        }
        if (isList()) {
            List<Object> rows = new ArrayList<>();
            for (DynamicObject o : listRows) {
                Map<String, Object> row = HostData.row(o, true);
                row.values().removeIf(x -> x instanceof List);
                rows.add(row);
            }
            d.put("rows", rows);
            d.put("selected", List.of(getSelectedRows().getPrimaryKeyValues()));
        } else if (model != null && model.getDataEntity() != null) {
            d.put("values", HostData.row(model.getDataEntity(), true));
        }
        Map<String, Object> states = new LinkedHashMap<>();
        for (Map.Entry<String, Control> e : controls.entrySet()) {
            if (!e.getValue().getState().isEmpty()) {
                states.put(e.getKey(), e.getValue().getState());
            }
        }
        if (!states.isEmpty()) {
            d.put("controls", states);
        }
        if (!operations.isEmpty()) {
            d.put("operations", operations);
        }
        if (!messages.isEmpty()) {
            d.put("messages", messages);
        }
        if (!confirms.isEmpty()) {
            List<Map<String, Object>> shownConfirms = new ArrayList<>();
            for (Map<String, Object> c : confirms) {
                Map<String, Object> copy = new LinkedHashMap<>(c);
                copy.remove("listener"); // an unanswered confirmation's listener is not printed
                copy.putIfAbsent("answer", "pending");
                shownConfirms.add(copy);
            }
            d.put("confirms", shownConfirms);
        }
        if (!shownForms.isEmpty()) {
            List<String> shown = new ArrayList<>();
            for (FormShowParameter p : shownForms) {
                shown.add(String.valueOf(p));
            }
            d.put("shownForms", shown);
        }
        if (!children.isEmpty()) {
            d.put("children", children);
        }
        if (returnData != null) {
            d.put("returnData", HostData.plain(returnData));
        }
        if (!pageCache.getAll().isEmpty()) {
            d.put("pageCache", pageCache.getAll());
        }
        return d;
    }

    /** The page cache: a map of strings. */
    static final class PageCache implements IPageCache {
        private final Map<String, String> map = new LinkedHashMap<>();
        private final HostView view;

        PageCache(HostView view) {
            this.view = view;
        }

        @Override
        public String getPageId() {
            return view.getPageId();
        }

        @Override
        public String get(String key) {
            return map.get(key);
        }

        @Override
        public void put(String key, String value) {
            if (value == null) {
                map.remove(key);
            } else {
                map.put(key, value);
            }
        }

        @Override
        public void put(Map<String, String> values) {
            values.forEach(this::put);
        }

        @Override
        public void remove(String key) {
            map.remove(key);
        }

        @Override
        public Map<String, String> getAll() {
            return map;
        }
    }
}
