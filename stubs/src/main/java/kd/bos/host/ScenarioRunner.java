/* Stand-in host: the program's start. Reads a scenario JSON (context, data, steps), saves the data, runs the steps
   in order and prints each step's result. Usage: java -cp ... kd.bos.host.ScenarioRunner scenario.json */
package kd.bos.host;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ScenarioRunner {
    private ScenarioRunner() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java kd.bos.host.ScenarioRunner scenario.json");
            System.exit(2);
        }
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        int failed = run(JSON.parseObject(text, Feature.OrderedField));
        System.exit(failed == 0 ? 0 : 1);
    }

    /** Runs a scenario; returns the number of steps that threw. */
    public static int run(JSONObject scenario) {
        JSONObject context = scenario.getJSONObject("context");
        RequestContext.init(context == null ? new JSONObject() : context);
        JSONObject data = scenario.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                System.out.println("data " + entity + ": " + HostData.saveBatch(entity, data.getJSONArray(entity)).length
                        + " saved");
            }
        }
        int failed = 0;
        JSONArray steps = scenario.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("== step " + (i + 1) + ": " + step.toJSONString());
            try {
                print(step(step));
            } catch (Throwable e) {
                failed++;
                Throwable c = e instanceof java.lang.reflect.InvocationTargetException && e.getCause() != null ? e.getCause() : e;
                System.out.println("error: " + c);
                if (Boolean.getBoolean("host.trace")) {
                    c.printStackTrace();
                }
            }
        }
        return failed;
    }

    static void print(Object o) {
        System.out.println(JSON.toJSONString(o, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.DisableCircularReferenceDetect));
    }

    /** Runs one step and returns what to print; the step ends once no job it dispatched is left. */
    public static Object step(JSONObject step) throws Exception {
        try {
            return stepOnce(step);
        } finally {
            kd.bos.schedule.executor.JobClient.awaitIdle();
        }
    }

    private static Object stepOnce(JSONObject step) throws Exception {
        if (step.containsKey("form")) {
            return form(step);
        }
        if (step.containsKey("list")) {
            return list(step);
        }
        if (step.containsKey("operate")) {
            return operate(step);
        }
        if (step.containsKey("query")) {
            return query(step);
        }
        if (step.containsKey("sql")) {
            return sql(step.getString("sql"), step.getJSONArray("params"));
        }
        Class<?> steps = Class.forName("kd.bos.host.ServiceSteps");
        Object r = steps.getMethod("run", JSONObject.class).invoke(null, step);
        return HostData.plain(r);
    }

    private static Object form(JSONObject step) {
        HostView v = (HostView) FormHost.open(step.getString("form"), step.get("pk"), step.getJSONObject("params"));
        boolean report = "report".equals(v.meta.getString("type")) || step.containsKey("report");
        JSONObject after = new JSONObject(true); // a report's actions after "query" run on its rows
        JSONObject before = new JSONObject(true);
        for (Map.Entry<String, Object> a : step.entrySet()) {
            (report && (!after.isEmpty() || "query".equals(a.getKey())) ? after : before).put(a.getKey(), a.getValue());
        }
        actions(v, before);
        if (report) {
            ReportQueryParam param = new ReportQueryParam();
            FilterInfo filter = new FilterInfo();
            if (v.model != null && v.model.getDataEntity() != null) {
                DynamicObject o = v.model.getDataEntity();
                for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                    filter.addFilterItem(p.getName(), filterValue(p, o.get(p.getName())));
                }
            }
            param.setFilter(filter);
            Object list = v.meta.getJSONObject("controls") != null
                    && v.meta.getJSONObject("controls").containsKey("reportlistap") ? v.getControl("reportlistap") : null;
            DataSet rows = ReportHost.query(v.plugins, param, list instanceof kd.bos.report.ReportList
                    ? (kd.bos.report.ReportList) list : null);
            actions(v, after);
            Map<String, Object> d = v.describe(); // after the query: what the report showed while it ran
            d.put("report", dataSet(rows));
            return d;
        }
        return v.describe();
    }

    /** A filter panel value as a report gets it: a multi-basedata field's objects, a text never set as "". */
    private static Object filterValue(IDataEntityProperty p, Object value) {
        if (p instanceof kd.bos.entity.property.MulBasedataProp && value instanceof DynamicObjectCollection) {
            DynamicObjectCollection objs = new DynamicObjectCollection();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                if (row.getDynamicObject("fbasedataid") != null) {
                    objs.add(row.getDynamicObject("fbasedataid"));
                }
            }
            return objs;
        }
        return value == null && p instanceof kd.bos.entity.property.TextProp ? "" : value;
    }

    private static Object list(JSONObject step) {
        HostView v = FormHost.openList(step.getString("list"), filters(step.getJSONArray("filter")),
                step.getJSONObject("params"));
        JSONArray select = step.getJSONArray("select");
        if (select != null) {
            ListSelectedRowCollection rows = new ListSelectedRowCollection();
            for (Object id : select) {
                ListSelectedRow r = new ListSelectedRow(HostData.toLongIfNumber(id));
                for (DynamicObject o : v.listRows) {
                    if (String.valueOf(o.getPkValue()).equals(String.valueOf(id))) {
                        r.setBillNo(o.containsProperty("billno") ? o.getString("billno") : null);
                        r.setNumber(o.containsProperty("number") ? o.getString("number") : null);
                    }
                }
                rows.add(r);
            }
            v.billList().setSelectedRows(rows);
        }
        actions(v, step);
        return v.describe();
    }

    /** The view's actions in the order the step gives them. */
    private static void actions(HostView v, JSONObject step) {
        for (Map.Entry<String, Object> a : step.entrySet()) {
            try {
                action(v, a.getKey().replaceAll("#.*", ""), a.getValue()); // "click#2": the same action once more, later
            } catch (kd.bos.exception.KDBizException e) { // the platform shows a plug-in's business error to the user
                v.showErrorNotification(e.getMessage());
            }
        }
    }

    private static void action(HostView v, String key, Object val) {
        switch (key) {
            case "set":
                JSONObject set = (JSONObject) val;
                for (String k : set.keySet()) {
                    FormSteps.set(v, k, set.get(k));
                }
                break;
            case "addrow":
                FormSteps.addRow(v, val);
                break;
            case "click":
                for (Object k : val instanceof JSONArray ? (JSONArray) val : List.of(val)) {
                    FormSteps.click(v, String.valueOf(k));
                }
                break;
            case "item":
                for (Object k : val instanceof JSONArray ? (JSONArray) val : List.of(val)) {
                    FormSteps.item(v, String.valueOf(k));
                }
                break;
            case "op":
                for (Object k : val instanceof JSONArray ? (JSONArray) val : List.of(val)) {
                    v.invokeOperation(String.valueOf(k));
                }
                break;
            case "f7":
                FormSteps.f7(v, String.valueOf(val));
                break;
            case "hyperlink":
                FormSteps.hyperlink(v, (JSONObject) val);
                break;
            case "treenode":
                JSONObject tn = (JSONObject) val;
                if (v.getControl(tn.getString("tree")) instanceof kd.bos.form.control.TreeMenu) {
                    ((kd.bos.form.control.TreeMenu) v.getControl(tn.getString("tree"))).treeMenuClick(
                            tn.getString("parent"), tn.getString("node"));
                    break;
                }
                ((kd.bos.form.control.TreeView) v.getControl(tn.getString("tree"))).treeNodeClick(tn.getString("parent"),
                        tn.getString("node"));
                break;
            case "rowclick":
                FormSteps.rowClick(v, (JSONObject) val);
                break;
            case "deleterow":
                JSONObject dr = (JSONObject) val;
                v.model.deleteEntryRow(dr.getString("entry"), dr.getIntValue("row"));
                break;
            case "child":
                List<FormShowParameter> shown = v.getShownForms();
                if (shown.isEmpty()) {
                    throw new IllegalStateException("no form shown to open");
                }
                HostView child = FormHost.open(shown.get(shown.size() - 1), v);
                actions(child, (JSONObject) val);
                v.children.add(child.describe());
                break;
            case "progress": // one poll tick of each named progress bar
                for (Object k : val instanceof JSONArray ? (JSONArray) val : List.of(val)) {
                    ((kd.bos.form.control.ProgressBar) v.getControl(String.valueOf(k))).tick();
                }
                break;
            case "confirm": // answers in order, each the open confirmation on top
                for (Object k : val instanceof JSONArray ? (JSONArray) val : List.of(val)) {
                    v.answer(String.valueOf(k));
                }
                break;
            case "closeChild":
                FormSteps.closeChild(v, val);
                break;
            case "close":
                v.close();
                break;
            default:
                break;
        }
    }

    private static Object operate(JSONObject step) {
        String opKey = step.getString("operate");
        String entity = step.getString("entity");
        OperateOption option = OperateOption.create();
        JSONObject vars = step.getJSONObject("option");
        if (vars != null) {
            for (String k : vars.keySet()) {
                option.setVariableValue(k, vars.getString(k));
            }
        }
        OperationResult r;
        if (step.containsKey("data")) {
            JSONArray rows = step.getJSONArray("data");
            DynamicObject[] objs = new DynamicObject[rows.size()];
            for (int i = 0; i < objs.length; i++) {
                objs[i] = HostData.newObject(entity, rows.getJSONObject(i));
            }
            r = OperationServiceHelper.executeOperate(opKey, entity, objs, option);
        } else {
            JSONArray ids = step.getJSONArray("ids");
            Object[] pks = new Object[ids == null ? 0 : ids.size()];
            for (int i = 0; i < pks.length; i++) {
                pks[i] = HostData.toLongIfNumber(ids.get(i));
            }
            r = OperationServiceHelper.executeOperate(opKey, entity, pks, option);
        }
        return result(r);
    }

    static Map<String, Object> result(OperationResult r) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("operation", r.getOperateKey());
        m.put("success", r.isSuccess());
        m.put("successPkIds", r.getSuccessPkIds());
        if (r.getMessage() != null) {
            m.put("message", r.getMessage());
        }
        List<String> infos = new ArrayList<>();
        for (IOperateInfo i : r.getAllErrorInfo()) {
            infos.add(i.getLevel() + ": " + i.getMessage());
        }
        for (ValidateResult v : r.getValidateResult().getValidateErrors()) {
            String name = v.getValidatorKey().substring(v.getValidatorKey().lastIndexOf('.') + 1);
            for (IOperateInfo i : v.getAllErrorInfo()) {
                infos.add(i.getLevel() + " [" + name + "]: " + i.getMessage());
            }
        }
        if (!infos.isEmpty()) {
            m.put("messages", infos);
        }
        return m;
    }

    /** [[field, op, value], ...] as QFilters. */
    static List<QFilter> filters(JSONArray fs) {
        List<QFilter> filters = new ArrayList<>();
        for (int i = 0; fs != null && i < fs.size(); i++) {
            JSONArray f = fs.getJSONArray(i);
            Object value = f.get(2) instanceof JSONArray ? f.getJSONArray(2).toArray() : f.get(2);
            filters.add(new QFilter(f.getString(0), f.getString(1), value));
        }
        return filters;
    }

    private static Object query(JSONObject step) {
        List<QFilter> filters = filters(step.getJSONArray("filter"));
        String fields = step.getString("fields") == null ? "id" : step.getString("fields");
        DynamicObjectCollection rows = QueryServiceHelper.query(step.getString("query"), fields,
                filters.toArray(new QFilter[0]), step.getString("order"));
        List<Object> out = new ArrayList<>();
        for (DynamicObject o : rows) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (String f : fields.split(",")) {
                String k = f.trim();
                k = k.contains(" ") ? k.substring(k.lastIndexOf(' ') + 1) : k;
                m.put(k, o.containsProperty(k) ? HostData.plain(o.get(k)) : null);
            }
            out.add(m);
        }
        return out;
    }

    static Object sql(String sql, JSONArray params) throws SQLException {
        Connection c = Database.connection();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; params != null && i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            if (!ps.execute()) {
                return "updated " + ps.getUpdateCount();
            }
            List<Object> out = new ArrayList<>();
            try (ResultSet rs = ps.getResultSet()) {
                ResultSetMetaData md = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    for (int i = 1; i <= md.getColumnCount(); i++) {
                        m.put(md.getColumnLabel(i).toLowerCase(), HostData.plain(rs.getObject(i)));
                    }
                    out.add(m);
                }
            }
            return out;
        }
    }

    static Object dataSet(DataSet ds) {
        if (ds == null) {
            return null;
        }
        List<Object> out = new ArrayList<>();
        Field[] fields = ds.getRowMeta().getFields();
        for (Row r : ds) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < fields.length; i++) {
                m.put(fields[i].getAlias() == null ? fields[i].getName() : fields[i].getAlias(), HostData.plain(r.get(i)));
            }
            out.add(m);
        }
        return out;
    }
}
