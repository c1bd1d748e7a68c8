/* Stand-in host: the start's steps that reach the project not through a form (the ScenarioRunner calls run):
     {"service": "<cloud>.<app>.<Service>", "method": "m", "args": [...]}      micro-service (DispatchServiceHelper)
     {"task": "<AbstractTask class>", "params": {...}}                         scheduled task (JobClient.dispatch, then awaitIdle)
     {"upgrade": "<IUpgradeService class>", "ver": "1.0", "dbKey": "scm", "sqlFile": "x.sql"}   before + after
     {"upgrade": "<IUpgradeService class>", "method": "doUpdate", "args": [...]}   a repair method the upgrade calls
     {"webapi": "<AbstractBillWebApiPlugin class>", "params": {"data": {...}}}  doCustomService
     {"api": "<@ApiController class>", "method": "<mapping or method>", "args": [...] | "params": {...}}
     {"convert": {"source": "..", "target": "..", "rule": "..", "ids": [..], "entryIds": [..], "save": false}}
     {"call": "<class>.<static method>", "args": [...]}
   Arguments are converted to the parameter types: a DynamicObject as {"entity": .., "id": ..} (or "number"),
   a DataSet as {"query": entity, "fields": "..", "filter": {..}} or as {"fields": ["name", "qty:decimal", ..],
   "rows": [[..], ..]} (types string, decimal, long, int; a DataSetX the same), a Long[] as {"Long[]": [..]}, a CommonParam
   or a BalanceUpdateArgs (see balanceArgs) from an object, maps and lists as they are (whole numbers as Long), a typed
   value {"Integer": 3} or {"<class>": {..}} as that type (see typed). Each returns what it printed: the return value in
   plain maps and lists (after a void service or call, its bill arguments as {"arg2": ..}). */
package kd.bos.host;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.service.context.ServiceApiContext;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.JobClient;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ServiceSteps {
    private ServiceSteps() {
    }

    /** Forgets the in-memory state of the services (tests call it with Database.clear()): caches, links,
        task runs, app parameters, coding-rule serials, registered extensions, the thread cache. */
    public static void reset() {
        kd.bos.cache.CacheFactory.clearAll();
        kd.bos.cache.ThreadCache.clear();
        kd.bos.servicehelper.botp.BFTrackerServiceHelper.clear();
        JobClient.getRuns().clear();
        kd.bos.servicehelper.parameter.SystemParamServiceHelper.clear();
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        kd.bos.extplugin.PluginProxy.clearRegistered();
        kd.bos.service.ServiceFactory.APP_LOGS.clear();
    }

    /** Runs one step; returns what to print. */
    public static Object run(JSONObject step) throws Exception {
        if (step.containsKey("service")) {
            return service(step);
        } else if (step.containsKey("task")) {
            return task(step);
        } else if (step.containsKey("upgrade")) {
            return upgrade(step);
        } else if (step.containsKey("webapi")) {
            return webapi(step);
        } else if (step.containsKey("api")) {
            return api(step);
        } else if (step.containsKey("convert")) {
            return convert(step.getJSONObject("convert"));
        } else if (step.containsKey("call")) {
            return call(step);
        }
        throw new IllegalArgumentException("Not a service step: " + step);
    }

    private static Object service(JSONObject step) throws Exception {
        String[] name = step.getString("service").split("\\.");
        if (name.length != 3) {
            throw new IllegalArgumentException("service must be <cloud>.<app>.<Service>: " + step.getString("service"));
        }
        String factory = "kd." + name[0] + "." + name[1] + ".servicehelper.ServiceFactory";
        Object service = Class.forName(factory).getMethod("getService", String.class).invoke(null, name[2]);
        JSONArray args = step.getJSONArray("args");
        Method m = pick(service.getClass(), step.getString("method"), args == null ? 0 : args.size(), false);
        Object[] values = convertArgs(m, args);
        if (service instanceof kd.bos.kdtx.sdk.ext.provider.BaseECService && values.length > 0
                && values[0] instanceof Map && !(values[0] instanceof CommonParam)) {
            values[0] = new CommonParam(stringKeys((Map<?, ?>) values[0]));
        }
        return returned(m, DispatchServiceHelper.invokeBizService(name[0], name[1], name[2], m.getName(), values), values);
    }

    /** What a call returned; after a void call, the bills it was given (it may have filled them) by position. */
    private static Object returned(Method m, Object r, Object[] values) {
        if (m.getReturnType() != void.class) {
            return printable(r);
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < values.length; i++) {
            Object a = values[i];
            Object first = a instanceof Object[] && ((Object[]) a).length > 0 ? ((Object[]) a)[0]
                    : a instanceof Collection && !((Collection<?>) a).isEmpty() ? ((Collection<?>) a).iterator().next() : a;
            if (first instanceof DynamicObject) {
                out.put("arg" + (i + 1), printable(a));
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static Object task(JSONObject step) {
        JobInfo job = new JobInfo();
        job.setTaskClassname(step.getString("task"));
        job.setName(step.getString("name") == null ? step.getString("task") : step.getString("name"));
        job.setAppId(step.getString("appId"));
        job.setParams(step.getJSONObject("params") == null ? new LinkedHashMap<>()
                : stringKeys((Map<?, ?>) plainJson(step.getJSONObject("params"))));
        String taskId = JobClient.dispatch(job);
        JobClient.awaitIdle();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("task", job.getTaskClassname());
        out.put("taskId", taskId);
        out.put("runs", JobClient.getRuns().size());
        for (Map<String, Object> run : JobClient.getRuns()) {
            if (taskId.equals(String.valueOf(run.get("taskId")))) {
                out.put("status", run.get("status"));
                out.put("error", run.get("error"));
            }
        }
        return out;
    }

    private static Object upgrade(JSONObject step) throws Exception {
        IUpgradeService svc = (IUpgradeService) Class.forName(step.getString("upgrade")).getDeclaredConstructor()
                .newInstance();
        if (step.getString("method") != null) {
            JSONArray args = step.getJSONArray("args");
            Method m = pick(svc.getClass(), step.getString("method"), args == null ? 0 : args.size(), false);
            Object r;
            try {
                r = m.invoke(svc, convertArgs(m, args));
            } catch (java.lang.reflect.InvocationTargetException e) {
                throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
            }
            return r instanceof UpgradeResult ? upgradeResult((UpgradeResult) r) : printable(r);
        }
        String ver = step.getString("ver");
        String iteration = step.getString("iteration");
        String dbKey = step.getString("dbKey") == null ? "scm" : step.getString("dbKey");
        String sql = step.getString("sqlFile");
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("before", upgradeResult(svc.beforeExecuteSqlWithResult(ver, iteration, dbKey, sql)));
        out.put("after", upgradeResult(svc.afterExecuteSqlWithResult(ver, iteration, dbKey, sql)));
        return out;
    }

    private static Object upgradeResult(UpgradeResult r) {
        if (r == null) {
            return null;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", r.isSuccess());
        if (r.getLog() != null) {
            m.put("log", r.getLog());
        }
        if (r.getErrorInfo() != null) {
            m.put("errorInfo", r.getErrorInfo());
        }
        return m;
    }

    private static Object webapi(JSONObject step) throws Exception {
        AbstractBillWebApiPlugin p = (AbstractBillWebApiPlugin) Class.forName(step.getString("webapi"))
                .getDeclaredConstructor().newInstance();
        Map<String, Object> params = step.getJSONObject("params") == null ? new LinkedHashMap<>()
                : stringKeys((Map<?, ?>) plainJson(step.getJSONObject("params")));
        return printable(p.doCustomService(params));
    }

    private static Object api(JSONObject step) throws Exception {
        Class<?> c = Class.forName(step.getString("api"));
        String name = step.getString("method");
        Method found = null;
        for (Method m : c.getMethods()) {
            String mapping = mapping(m);
            if (mapping != null && (name == null || name.equals(mapping) || name.equals(m.getName()))) {
                found = m;
                break;
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("No API method " + name + " in " + c.getName());
        }
        JSONArray args = step.getJSONArray("args");
        JSONObject params = step.getJSONObject("params");
        if (args == null) {
            args = new JSONArray();
            Parameter[] ps = found.getParameters();
            List<String> keys = params == null ? new ArrayList<>() : new ArrayList<>(params.keySet());
            for (int i = 0; i < ps.length; i++) {
                String key = ps[i].isNamePresent() && params != null && params.containsKey(ps[i].getName())
                        ? ps[i].getName() : (i < keys.size() ? keys.get(i) : null);
                args.add(key == null ? null : params.get(key));
            }
        }
        Map<String, Object> data = params == null ? new LinkedHashMap<>() : stringKeys((Map<?, ?>) plainJson(params));
        ServiceApiContext.setRequest(new ServiceApiContext.Request(mapping(found), data));
        Object target = Modifier.isStatic(found.getModifiers()) ? null : c.getDeclaredConstructor().newInstance();
        try {
            return printable(found.invoke(target, convertArgs(found, args)));
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        } finally {
            ServiceApiContext.setRequest(null);
        }
    }

    private static String mapping(Method m) {
        for (Annotation a : m.getAnnotations()) {
            if (a instanceof ApiPostMapping) {
                return ((ApiPostMapping) a).value();
            }
            if (a instanceof ApiGetMapping) {
                return ((ApiGetMapping) a).value();
            }
        }
        return null;
    }

    private static Object convert(JSONObject c) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber(c.getString("source"));
        args.setTargetEntityNumber(c.getString("target"));
        args.setRuleId(c.getString("rule"));
        List<ListSelectedRow> rows = new ArrayList<>();
        JSONArray ids = c.getJSONArray("ids");
        JSONArray entryIds = c.getJSONArray("entryIds");
        if (entryIds != null && ids != null && ids.size() == 1) {
            for (Object e : entryIds) {
                ListSelectedRow r = new ListSelectedRow(HostData.toLongIfNumber(ids.get(0)));
                r.setEntryPrimaryKeyValue(HostData.toLongIfNumber(e));
                rows.add(r);
            }
        } else if (ids != null) {
            for (Object id : ids) {
                rows.add(new ListSelectedRow(HostData.toLongIfNumber(id)));
            }
        }
        args.setSelectedRows(rows);
        ConvertOperationResult r = ConvertServiceHelper.push(args);
        if (r.isSuccess() && c.getBooleanValue("save") && !r.getTargetObjects().isEmpty()) {
            SaveServiceHelper.save(r.getTargetObjects().toArray(new DynamicObject[0]));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("success", r.isSuccess());
        if (r.getMessage() != null) {
            out.put("message", r.getMessage());
        }
        List<Object> reports = new ArrayList<>();
        for (SourceBillReport b : r.getBillReports()) {
            reports.add(b.toString());
        }
        if (!reports.isEmpty()) {
            out.put("reports", reports);
        }
        out.put("rule", r.getRuleId());
        out.put("targets", printable(r.getTargetObjects()));
        return out;
    }

    private static Object call(JSONObject step) throws Exception {
        String full = step.getString("call");
        int dot = full.lastIndexOf('.');
        Class<?> c = Class.forName(full.substring(0, dot));
        JSONArray args = step.getJSONArray("args");
        Method m = pick(c, full.substring(dot + 1), args == null ? 0 : args.size(), true);
        Object[] values = convertArgs(m, args);
        try {
            return returned(m, m.invoke(null, values), values);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    private static Method pick(Class<?> c, String name, int argc, boolean mustBeStatic) {
        for (Method m : c.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc
                    && (!mustBeStatic || Modifier.isStatic(m.getModifiers()))) {
                return m;
            }
        }
        throw new KDException("No method " + name + " with " + argc + " arguments in " + c.getName());
    }

    private static Object[] convertArgs(Method m, JSONArray args) {
        Type[] types = m.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = toType(args == null ? null : args.get(i), types[i]);
        }
        return values;
    }

    /** A JSON value as a value of the given type. */
    public static Object toType(Object v, Type type) {
        if (v == null) {
            return null;
        }
        Class<?> raw = TypeUtils.getClass(type);
        if (raw == kd.bos.db.DBRoute.class && v instanceof String) {
            return new kd.bos.db.DBRoute((String) v);
        }
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            if (j.containsKey("entity") && (raw.isAssignableFrom(DynamicObject.class))) {
                JSONObject key = new JSONObject(new LinkedHashMap<>(j));
                key.remove("entity");
                return HostData.basedata(j.getString("entity"), key.containsKey("id") && key.size() == 1
                        ? key.get("id") : key);
            }
            if (raw == kd.bos.algox.DataSetX.class) {
                return kd.bos.algox.DataSetX.of((DataSet) toType(j, DataSet.class));
            }
            if (j.containsKey("rows") && DataSet.class.isAssignableFrom(raw)) {
                return rowsDataSet(j);
            }
            if (j.containsKey("query") && DataSet.class.isAssignableFrom(raw)) {
                QFilter[] fs = j.getJSONObject("filter") == null ? new QFilter[0]
                        : new QFilter[] {QFilter.ofMap(j.getJSONObject("filter"))};
                return QueryServiceHelper.queryDataSet(ServiceSteps.class.getName(), j.getString("query"),
                        j.getString("fields"), fs, j.getString("orderBy"));
            }
            if (raw == kd.bos.biz.balance.model.BalanceUpdateArgs.class) {
                return balanceArgs(j);
            }
            if (raw == CommonParam.class) {
                return new CommonParam(stringKeys((Map<?, ?>) plainJson(j)));
            }
        }
        if (type instanceof java.lang.reflect.ParameterizedType) {
            Type[] ta = ((java.lang.reflect.ParameterizedType) type).getActualTypeArguments();
            if (v instanceof JSONObject && Map.class.isAssignableFrom(raw)) {
                Map<Object, Object> m = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : ((JSONObject) v).entrySet()) {
                    m.put(toType(e.getKey(), ta[0]), toType(e.getValue(), ta[1]));
                }
                return m;
            }
            if (v instanceof JSONArray && Collection.class.isAssignableFrom(raw)) {
                Collection<Object> c = java.util.Set.class.isAssignableFrom(raw) ? new java.util.LinkedHashSet<>()
                        : new ArrayList<>();
                for (Object o : (JSONArray) v) {
                    c.add(toType(o, ta[0]));
                }
                return c;
            }
        }
        if (raw == Object.class || raw == Map.class || raw == List.class || raw == Collection.class) {
            return plainJson(v);
        }
        if (raw.isArray() && !raw.getComponentType().isPrimitive() && v instanceof JSONArray) {
            JSONArray a = (JSONArray) v;
            Object[] arr = (Object[]) java.lang.reflect.Array.newInstance(raw.getComponentType(), a.size());
            for (int i = 0; i < arr.length; i++) {
                arr[i] = toType(a.get(i), raw.getComponentType());
            }
            return arr;
        }
        if (raw.isArray() && v instanceof JSONObject && ((JSONObject) v).size() == 1) {
            return toType(((JSONObject) v).values().iterator().next(), type);
        }
        return TypeUtils.cast(plainJson(v), type, ParserConfig.getGlobalInstance());
    }

    /** {"balance": "im_inv_realbalance", "entity": "im_purinbill", "entry": "billentry", "op": "audit",
        "forward": true, "billIds": [..], "rows": {"<field>": value ...}} as BalanceUpdateArgs (rows: a filter on
        the balance entity selecting the rows the update changed). */
    private static kd.bos.biz.balance.model.BalanceUpdateArgs balanceArgs(JSONObject j) {
        java.util.Set<String> forward = new java.util.HashSet<>();
        if (j.getBooleanValue("forward") && j.getString("op") != null) {
            forward.add(j.getString("op"));
        }
        kd.bos.biz.balance.model.UpdateRule rule = new kd.bos.biz.balance.model.UpdateRule(j.getString("balance"),
                j.getString("entry"), forward);
        rule.setEntityNumber(j.getString("entity"));
        java.util.Set<Object> ids = new java.util.LinkedHashSet<>();
        if (j.getJSONArray("billIds") != null) {
            for (Object id : j.getJSONArray("billIds")) {
                ids.add(HostData.toLongIfNumber(id));
            }
        }
        QFilter rows = j.getJSONObject("rows") == null ? null : QFilter.ofMap(j.getJSONObject("rows"));
        return new kd.bos.biz.balance.model.BalanceUpdateArgs(rule,
                new kd.bos.biz.balance.model.UpdateCtx(j.getString("entity"), j.getString("op"), ids), rows);
    }

    /** {"fields": ["name", "qty:decimal"], "rows": [[..]]} as a DataSet in memory. */
    private static DataSet rowsDataSet(JSONObject j) {
        JSONArray names = j.getJSONArray("fields");
        kd.bos.algo.Field[] fields = new kd.bos.algo.Field[names.size()];
        for (int i = 0; i < fields.length; i++) {
            String[] nt = names.getString(i).split(":");
            String t = nt.length > 1 ? nt[1] : "string";
            kd.bos.algo.DataType dt = "decimal".equals(t) ? kd.bos.algo.DataType.BigDecimalType
                    : "long".equals(t) ? kd.bos.algo.DataType.LongType
                    : "int".equals(t) ? kd.bos.algo.DataType.IntegerType : kd.bos.algo.DataType.StringType;
            fields[i] = new kd.bos.algo.Field(nt[0], dt);
        }
        List<Object[]> rows = new ArrayList<>();
        for (Object r : j.getJSONArray("rows")) {
            JSONArray a = (JSONArray) r;
            Object[] v = new Object[fields.length];
            for (int i = 0; i < v.length; i++) {
                Object x = a.get(i);
                kd.bos.algo.DataType dt = fields[i].getDataType();
                v[i] = x == null ? null : dt == kd.bos.algo.DataType.BigDecimalType ? new java.math.BigDecimal(x.toString())
                        : dt == kd.bos.algo.DataType.LongType ? Long.valueOf(x.toString())
                        : dt == kd.bos.algo.DataType.IntegerType ? Integer.valueOf(x.toString()) : x.toString();
            }
            rows.add(v);
        }
        return kd.bos.algo.Algo.create(ServiceSteps.class.getName()).createDataSet(rows, new kd.bos.algo.RowMeta(fields));
    }

    /** JSON as plain Java: LinkedHashMap, ArrayList, Long for whole numbers; a typed value (see typed) as its type. */
    public static Object plainJson(Object v) {
        if (v instanceof JSONObject) {
            JSONObject j = (JSONObject) v;
            Object typed = typed(j);
            if (typed != null) {
                return typed;
            }
            LinkedHashMap<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : j.entrySet()) {
                m.put(e.getKey(), plainJson(e.getValue()));
            }
            return m;
        }
        if (v instanceof JSONArray) {
            List<Object> l = new ArrayList<>();
            for (Object o : (JSONArray) v) {
                l.add(plainJson(o));
            }
            return l;
        }
        if (v instanceof Integer || v instanceof Short) {
            return ((Number) v).longValue();
        }
        return v;
    }

    /** A one-key object naming a type, {"Integer": 3}, {"Long[]": [..]} or {"<class>": {..}} (java.lang types by
        their short name), as a value of that type; otherwise null. */
    static Object typed(JSONObject j) {
        String name = j.size() == 1 ? j.keySet().iterator().next() : "";
        if (!name.matches("([a-z]\\w*\\.)*[A-Z]\\w*(\\[\\])?")) {
            return null;
        }
        boolean array = name.endsWith("[]");
        String cls = array ? name.substring(0, name.length() - 2) : name;
        try {
            Class<?> c = Class.forName(cls.contains(".") ? cls : "java.lang." + cls);
            return toType(j.get(name), array ? java.lang.reflect.Array.newInstance(c, 0).getClass() : c);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> stringKeys(Map<?, ?> m) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) {
            out.put(String.valueOf(e.getKey()), e.getValue());
        }
        return out;
    }

    /** A value in plain maps, lists and texts. */
    public static Object printable(Object v) {
        if (v == null || v instanceof String || v instanceof Number || v instanceof Boolean) {
            return v instanceof java.math.BigDecimal ? HostData.plain(v) : v;
        }
        if (v instanceof DynamicObjectCollection) {
            return HostData.plain(v);
        }
        if (v instanceof DynamicObject) {
            return HostData.row((DynamicObject) v);
        }
        if (v instanceof kd.bos.algox.DataSetX) {
            return printable(((kd.bos.algox.DataSetX) v).toDataSet());
        }
        if (v instanceof DataSet) {
            List<Object> rows = new ArrayList<>();
            DataSet ds = (DataSet) v;
            String[] names = ds.getRowMeta().getFieldNames();
            for (Row r : ds) {
                Map<String, Object> m = new LinkedHashMap<>();
                for (int i = 0; i < names.length; i++) {
                    m.put(names[i], HostData.plain(r.get(i)));
                }
                rows.add(m);
            }
            return rows;
        }
        if (v instanceof Map) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(String.valueOf(e.getKey()), printable(e.getValue()));
            }
            return m;
        }
        if (v instanceof Collection) {
            List<Object> l = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                l.add(printable(o));
            }
            return l;
        }
        if (v.getClass().isArray()) {
            List<Object> l = new ArrayList<>();
            int n = java.lang.reflect.Array.getLength(v);
            for (int i = 0; i < n; i++) {
                l.add(printable(java.lang.reflect.Array.get(v, i)));
            }
            return l;
        }
        if (v instanceof java.util.Date || v instanceof Enum) {
            return HostData.plain(v) instanceof String ? HostData.plain(v) : String.valueOf(v);
        }
        if (v.getClass().getName().startsWith("java.")) {
            return String.valueOf(v);
        }
        // a bean (ApiResult, DtxResponse ...): its properties
        try {
            Object json = JSON.toJSON(v);
            return json instanceof JSONObject ? printable(new LinkedHashMap<>((JSONObject) json)) : String.valueOf(v);
        } catch (RuntimeException e) {
            return String.valueOf(v);
        }
    }
}
