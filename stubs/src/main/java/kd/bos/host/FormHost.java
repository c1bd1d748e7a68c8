/* Stand-in host: opens forms, bills and lists from their metadata and fires the plug-ins' events in the platform's
   order (preOpenForm, loadCustomControlMetas, initialize, registerListener, createNewData/afterCreateNewData or
   afterLoadData, list filter and data events, beforeBindData, afterBindData). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Html;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class FormHost {
    private FormHost() {
    }

    /** Opens the form (a bill or basedata with its data when pk is given; pk null = new). */
    public static IFormView open(String formKey, Object pk) {
        return open(formKey, pk, null);
    }

    /** Opens the form with custom parameters (getFormShowParameter().getCustomParam(..)). */
    public static IFormView open(String formKey, Object pk, Map<String, Object> customParams) {
        JSONObject meta = Metadata.json(formKey);
        String type = meta == null ? null : meta.getString("type");
        FormShowParameter p;
        if ("basedata".equals(type)) {
            p = new BaseShowParameter();
        } else if ("report".equals(type)) {
            p = new kd.bos.report.ReportShowParameter();
        } else if ("bill".equals(type) || pk != null) {
            p = new BillShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formKey);
        if (pk != null) {
            ((BillShowParameter) p).setPkId(HostData.toLongIfNumber(pk));
        }
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return open(p, null);
    }

    /** Opens the list of an entity. */
    public static HostView openList(String entityKey) {
        return openList(entityKey, null, null);
    }

    /** Opens the list of an entity with filters and custom parameters. */
    public static HostView openList(String entityKey, List<QFilter> filters, Map<String, Object> customParams) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityKey);
        if (filters != null) {
            p.getListFilterParameter().getQFilters().addAll(filters);
        }
        if (customParams != null) {
            p.setCustomParams(customParams);
        }
        return open(p, null);
    }

    /** Opens a form as a child of the parent view (the parent's showForm parameter). */
    public static HostView open(FormShowParameter p, IFormView parentView) {
        IFormView parent = parentView != null ? parentView
                : SessionManager.getCurrent().getView(p.getParentPageId());
        boolean list = p instanceof ListShowParameter;
        String key = list && ((ListShowParameter) p).getBillFormId() != null ? ((ListShowParameter) p).getBillFormId()
                : p.getFormId();
        JSONObject meta = Metadata.json(key);
        String entityId = key;
        if (meta != null && meta.getString("entity") != null) {
            entityId = meta.getString("entity");
        } else if (meta == null || meta.getJSONObject("fields") == null && !list) {
            entityId = meta == null ? key : null;
        }
        if (p.getFormName() == null && meta != null) {
            p.setFormName(meta.getString("name"));
        }
        if (p.getAppId() == null && key != null && key.contains("_")) {
            p.setAppId(key.substring(0, key.indexOf('_')));
        }
        HostView v = list ? new HostListView(p, meta, entityId, (HostView) parent)
                : new HostView(p, meta, entityId, (HostView) parent);
        for (String cls : pluginNames(meta, list)) {
            Object plugin = Operations.newInstance(cls);
            if (list != (plugin instanceof AbstractListPlugin) && plugin instanceof AbstractFormPlugin) {
                continue;
            }
            if (plugin instanceof IFormPlugin) {
                ((IFormPlugin) plugin).setView(v);
            }
            v.plugins.add(plugin);
        }
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(p);
        v.each(pl -> pl.preOpenForm(pre));
        // Even when preOpenForm is cancelled, this host still returns a view, marked closed and
        // carrying the cancel message. The platform opens no form and only shows the message.
        if (pre.isCancel()) {
            v.closed = true;
            v.showErrorNotification(pre.getCancelMessage() == null ? "cancelled" : pre.getCancelMessage());
            return v;
        }
        if (!list) {
            createModel(v);
        }
        LoadCustomControlMetasArgs custom = new LoadCustomControlMetasArgs(p);
        v.each(pl -> pl.loadCustomControlMetas(custom));
        v.each(IFormPlugin::initialize);
        EventObject e = new EventObject(v);
        v.each(pl -> pl.registerListener(e));
        if (list && v.getControl("toolbarap") instanceof Toolbar) {
            // a list's plug-ins hear its main toolbar without registering
            Toolbar tb = v.getControl("toolbarap");
            v.each(pl -> {
                if (pl instanceof AbstractListPlugin && !tb.hasItemClickListener((AbstractListPlugin) pl)) {
                    tb.addItemClickListener((AbstractListPlugin) pl);
                }
            });
        }
        if (list) {
            loadList(v);
        } else {
            loadData(v);
        }
        v.each(pl -> pl.beforeBindData(e));
        v.each(pl -> pl.afterBindData(e));
        return v;
    }

    private static List<String> pluginNames(JSONObject meta, boolean list) {
        List<String> names = new ArrayList<>();
        if (meta != null) {
            names.addAll(Operations.names(meta.getJSONArray("plugins")));
            if (list) {
                names.addAll(Operations.names(meta.getJSONArray("listPlugins")));
            }
            if (meta.getString("dataPlugin") != null) {
                names.add(meta.getString("dataPlugin"));
            }
        }
        return names;
    }

    /** The model of the form's entity type (getEntityType may replace the type), without data yet. */
    private static void createModel(HostView v) {
        MainEntityType type = v.entityId == null ? null : EntityMetadataCache.getDataEntityType(v.entityId);
        if (type == null) {
            return;
        }
        GetEntityTypeEventArgs te = new GetEntityTypeEventArgs(type);
        v.each(pl -> pl.getEntityType(te));
        if (te.getNewEntityType() != null) {
            type = te.getNewEntityType();
        }
        v.model = new AbstractFormDataModel(type, null);
        v.each(v.model::addDataModelChangeListener);
    }

    private static void loadData(HostView v) {
        if (v.model == null) {
            return;
        }
        MainEntityType type = v.model.getDataEntityType();
        Object pk = v.parameter instanceof BillShowParameter ? ((BillShowParameter) v.parameter).getPkId() : null;
        EventObject e = new EventObject(v);
        if (pk != null) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(pk, type);
            v.model.setDataEntity(o);
            if (v.parameter.getStatus() != OperationStatus.VIEW) {
                v.status = OperationStatus.EDIT;
            }
            v.model.beginInit();
            v.each(pl -> pl.afterLoadData(e));
            v.model.endInit();
        } else {
            BizDataEventArgs args = new BizDataEventArgs();
            v.each(pl -> pl.createNewData(args));
            DynamicObject o = args.getDataEntity() instanceof DynamicObject ? (DynamicObject) args.getDataEntity()
                    : type.createInstance();
            v.model.setDataEntity(o);
            v.status = OperationStatus.ADDNEW;
            v.model.beginInit();
            JSONObject fields = Metadata.json(v.entityId) == null ? null : Metadata.json(v.entityId).getJSONObject("fields");
            for (String k : fields == null ? List.<String>of() : fields.keySet()) { // the entries' default rows
                int n = fields.get(k) instanceof JSONObject ? fields.getJSONObject(k).getIntValue("defaultRows") : 0;
                if (n > 0 && v.model.getEntryRowCount(k) == 0) {
                    v.model.batchCreateNewEntryRow(k, n);
                }
            }
            v.each(pl -> pl.afterCreateNewData(e));
            v.model.endInit();
        }
        v.model.setDataChanged(false);
    }

    private static void loadList(HostView v) {
        ListShowParameter p = (ListShowParameter) v.parameter;
        BillList bl = v.billList();
        bl.setBillFormId(v.entityId);
        List<QFilter> filters = new ArrayList<>(p.getListFilterParameter().getAllFilters());
        SetFilterEvent fe = new SetFilterEvent(v, filters);
        v.each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).setFilter(fe);
            }
        });
        BeforeCreateListDataProviderArgs pa = new BeforeCreateListDataProviderArgs(v);
        v.each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforeCreateListDataProvider(pa);
            }
        });
        ListDataProvider provider = pa.getListDataProvider() == null ? new ListDataProvider() : pa.getListDataProvider();
        provider.setEntityId(v.entityId);
        provider.setFilters(fe.getQFilters());
        provider.setOrderBy(fe.getOrderBy());
        DynamicObjectCollection rows = v.entityId == null || EntityMetadataCache.getDataEntityType(v.entityId) == null
                ? new DynamicObjectCollection() : provider.getData(0, 0);
        v.listRows = rows;
        BeforePackageDataEvent bp = new BeforePackageDataEvent(v, rows);
        v.each(pl -> {
            if (pl instanceof AbstractListPlugin) {
                ((AbstractListPlugin) pl).beforePackageData(bp);
            }
        });
        for (int i = 0; i < rows.size(); i++) {
            PackageDataEvent pe = new PackageDataEvent(v, rows.get(i), i, null);
            v.each(pl -> {
                if (pl instanceof AbstractListPlugin) {
                    ((AbstractListPlugin) pl).packageData(pe);
                }
            });
        }
    }

    /** Reloads the view's data (refresh). */
    static void reload(HostView v) {
        if (v.isList()) {
            loadList(v);
            v.billList().refresh();
        } else if (v.model != null && v.model.getDataEntity() != null && v.model.getDataEntity().getPkValue() != null) {
            DynamicObject o = BusinessDataServiceHelper.loadSingle(v.model.getDataEntity().getPkValue(),
                    v.model.getDataEntityType());
            v.model.setDataEntity(o);
            EventObject e = new EventObject(v);
            v.model.beginInit();
            v.each(pl -> pl.afterLoadData(e));
            v.model.endInit();
        }
    }

    /** A control of the class the form's metadata names, else one fitting the field or the key. */
    static Control newControl(HostView v, String key) {
        JSONObject controls = v.meta.getJSONObject("controls");
        JSONObject c = controls == null ? null : controls.getJSONObject(key);
        if (c != null && c.getString("class") != null) {
            Control made = (Control) Operations.newInstance(c.getString("class"));
            if (made instanceof BillList && c.getString("billFormId") != null) {
                ((BillList) made).bindEntity(c.getString("billFormId"));
            }
            return made;
        }
        if ("billlistap".equals(key)) {
            return new BillList();
        }
        IDataEntityProperty prop = v.model == null ? null : v.model.getProperty(key);
        if (prop instanceof MulBasedataProp) {
            return new MulBasedataEdit();
        }
        if (prop instanceof BasedataProp) {
            return new BasedataEdit();
        }
        if (prop instanceof EntryProp || prop instanceof SubEntryProp) {
            return new EntryGrid();
        }
        if (prop instanceof ComboProp) {
            return new ComboEdit();
        }
        if (prop instanceof IntegerProp) {
            return new IntegerEdit();
        }
        if (prop instanceof TextProp) {
            return new TextEdit();
        }
        if (prop != null) {
            return new FieldEdit();
        }
        // A key with neither a designed control nor a property gets a control class guessed from
        // words in the key. The platform does not guess this way; it takes control types from the
        // form's designed metadata.
        String k = key.toLowerCase();
        if (k.contains("toolbar") || k.startsWith("tb") || k.contains("menu")) {
            return new Toolbar();
        }
        if (k.contains("gridcontainer")) {
            return new GridContainer();
        }
        if (k.startsWith("btn") || k.contains("button")) {
            return new Button();
        }
        if (k.contains("label") || k.startsWith("lbl")) {
            return new Label();
        }
        if (k.contains("filtergrid") || k.endsWith("filter")) {
            return new FilterGrid();
        }
        if (k.contains("tree")) {
            return new TreeView();
        }
        if (k.contains("entry") || k.contains("grid")) {
            return new EntryGrid();
        }
        if (k.contains("progress")) {
            return new ProgressBar();
        }
        if (k.contains("search")) {
            return new Search();
        }
        if (k.contains("html")) {
            return new Html();
        }
        if (k.contains("image") || k.contains("img") || k.contains("icon")) {
            return new Image();
        }
        if (k.contains("markdown") || k.contains("logdetail")) {
            return new Markdown();
        }
        return new Container();
    }
}
