/* Stand-in host: runs an operation as the entity's metadata registers it (op plug-ins, validators, plain action). */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateContext;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Runs one operation on a set of entities. operation() lays the entity metadata's "operations"
 * entry for the key over a default whose type is the key itself for the nine keys in STANDARD, or
 * "donothing" for any other key. execute() creates each listed plug-in by class name through a
 * no-argument constructor, lets the plug-ins prepare properties and add validators, and then runs
 * validate(). validate() drops every entity that got an Error or FatalError message, and a message
 * with index -1 drops them all. If any entities remain, a plug-in can cancel before the
 * transaction starts. Otherwise the plain action (status A/B/C, enable 1/0, save or delete), or
 * the statusconvert field write, runs between the begin and end transaction callbacks and commits
 * only if nothing threw. A RuntimeException is not rethrown: it becomes an error entry and message
 * on the returned OperationResult.
 */
public final class Operations {
    private static final Set<String> STANDARD = Set.of("save", "submit", "unsubmit", "audit", "unaudit", "delete",
            "enable", "disable", "donothing");

    private Operations() {
    }

    /** The operation's metadata (key, type, plugins, validators); a standard key without metadata gets its own type. */
    public static JSONObject operation(String entityKey, String opKey) {
        JSONObject meta = Metadata.json(entityKey);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(opKey);
        JSONObject r = new JSONObject(true);
        r.put("key", opKey);
        if (op != null) {
            r.putAll(op);
        }
        if (r.getString("type") == null) {
            r.put("type", STANDARD.contains(opKey) ? opKey : "donothing");
        }
        return r;
    }

    public static boolean isOperation(String entityKey, String opKey) {
        JSONObject meta = Metadata.json(entityKey);
        JSONObject ops = meta == null ? null : meta.getJSONObject("operations");
        return STANDARD.contains(opKey) || ops != null && ops.containsKey(opKey);
    }

    public static OperationResult execute(String opKey, String entityKey, Object[] ids, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        DynamicObject[] objs = ids == null || ids.length == 0 ? new DynamicObject[0]
                : BusinessDataServiceHelper.load(ids, type);
        return execute(opKey, entityKey, objs, option);
    }

    public static OperationResult execute(String opKey, String entityKey, DynamicObject[] objs, OperateOption option) {
        OperateOption opt = option == null ? OperateOption.create() : option;
        JSONObject op = operation(entityKey, opKey);
        String opType = op.getString("type");
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityKey);
        OperationResult result = new OperationResult();
        result.setOperateKey(opKey);
        DynamicObject[] data = objs == null ? new DynamicObject[0] : objs;
        try {
            Map<String, Object> operateMeta = new LinkedHashMap<>(op);
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            for (String cls : names(op.getJSONArray("plugins"))) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) newInstance(cls);
                p.setContext(type, operateMeta, opt, result);
                plugins.add(p);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onPreparePropertys(prepare);
            }
            List<AbstractValidator> validators = new ArrayList<>();
            JSONArray vs = op.getJSONArray("validators");
            if (vs != null) {
                for (Object v : vs) {
                    JSONObject vj = v instanceof JSONObject ? (JSONObject) v : new JSONObject();
                    String cls = v instanceof String ? (String) v : vj.getString("class");
                    AbstractValidator validator = (AbstractValidator) newInstance(cls);
                    Map<String, Object> parameters = new LinkedHashMap<>();
                    if (vj.getJSONObject("parameters") != null) {
                        parameters.putAll(vj.getJSONObject("parameters"));
                    }
                    validator.setValidation(parameters);
                    validators.add(validator);
                }
            }
            AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.onAddValidators(addValidators);
            }
            data = validate(opKey, entityKey, type, data, opt, validators, result);
            if (data.length == 0) {
                return result;
            }
            BeforeOperationArgs before = new BeforeOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    result.setSuccess(false);
                    result.setMessage(before.getCancelMessage());
                    return result;
                }
            }
            data = before.getDataEntities() == null ? data : before.getDataEntities();
            Database.Tx tx = Database.begin(true);
            boolean commit = false;
            try {
                BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.beginOperationTransaction(begin);
                }
                if ("statusconvert".equals(opType)) { // sets the operation's field to its value
                    setField(data, op.getString("field"), op.get("value"));
                } else {
                    action(opType, type, data);
                }
                EndOperationTransactionArgs end = new EndOperationTransactionArgs(opKey, data);
                for (AbstractOperationServicePlugIn p : plugins) {
                    p.endOperationTransaction(end);
                }
                commit = true;
            } finally {
                Database.end(tx, commit);
            }
            for (DynamicObject o : data) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
            AfterOperationArgs after = new AfterOperationArgs(opKey, data);
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(after);
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            if (e instanceof KDInteractionException) {
                result.setCustomData(((KDInteractionException) e).getInteractionContext());
            }
            OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, null);
            info.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
            result.addErrorInfo(info);
            result.setMessage(info.getMessage());
            if (Boolean.getBoolean("host.trace")) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /** Runs the validators; returns the data entities without errors (error/fatal messages drop their entity). */
    private static DynamicObject[] validate(String opKey, String entityKey, MainEntityType type, DynamicObject[] data,
            OperateOption opt, List<AbstractValidator> validators, OperationResult result) {
        ExtendedDataEntity[] ext = new ExtendedDataEntity[data.length];
        for (int i = 0; i < data.length; i++) {
            ext[i] = new ExtendedDataEntity(data[i], i, 0);
        }
        ValidateContext ctx = new ValidateContext(type, opKey, opt, result.getValidateResult());
        Set<Integer> failed = new HashSet<>();
        for (AbstractValidator v : validators) {
            v.setEntityKey(entityKey);
            v.setOperateKey(opKey);
            v.setOption(opt);
            v.setValidateContext(ctx);
            v.setDataEntities(ext);
            v.preparePropertys();
            v.validate();
            ValidateResult vr = v.getValidateResult();
            if (!vr.getAllErrorInfo().isEmpty()) {
                result.getValidateResult().addValidateError(v.getClass().getName(), vr);
            }
            for (ValidationErrorInfo info : vr.getAllErrorInfo()) {
                if (info.getLevel() == ErrorLevel.Error || info.getLevel() == ErrorLevel.FatalError) {
                    failed.add(info.getDataEntityIndex());
                }
            }
        }
        if (failed.isEmpty()) {
            return data;
        }
        result.setSuccess(false);
        List<DynamicObject> ok = new ArrayList<>();
        for (int i = 0; i < data.length; i++) {
            if (!failed.contains(i) && !failed.contains(-1)) {
                ok.add(data[i]);
            }
        }
        return ok.toArray(new DynamicObject[0]);
    }

    /** The plain action of an operation type. */
    private static void action(String opType, MainEntityType type, DynamicObject[] data) {
        switch (opType) {
            case "save":
                for (DynamicObject o : data) {
                    setIfEmpty(o, "billstatus", "A");
                    setIfEmpty(o, "status", "A");
                    setIfEmpty(o, "enable", "1");
                }
                SaveServiceHelper.save(data);
                RecordSaveFormServiceHelper.recordForm(type.getName());
                break;
            case "submit":
                setStatus(data, "B");
                break;
            case "audit":
                setStatus(data, "C");
                break;
            case "unaudit":
            case "unsubmit":
                setStatus(data, "A");
                break;
            case "enable":
                setField(data, "enable", "1");
                break;
            case "disable":
                setField(data, "enable", "0");
                break;
            case "delete":
                List<Object> pks = new ArrayList<>();
                for (DynamicObject o : data) {
                    pks.add(o.getPkValue());
                }
                DeleteServiceHelper.delete(type, pks.toArray());
                break;
            default:
                break;
        }
    }

    private static void setStatus(DynamicObject[] data, String status) {
        for (DynamicObject o : data) {
            if (o.containsProperty("billstatus")) {
                o.set("billstatus", status);
            } else if (o.containsProperty("status")) {
                o.set("status", status);
            }
        }
        SaveServiceHelper.save(data);
    }

    private static void setField(DynamicObject[] data, String field, Object value) {
        for (DynamicObject o : data) {
            if (o.containsProperty(field)) {
                o.set(field, value);
            }
        }
        SaveServiceHelper.save(data);
    }

    private static void setIfEmpty(DynamicObject o, String field, Object value) {
        if (o.containsProperty(field)) {
            Object v = o.get(field);
            if (v == null || "".equals(v)) {
                o.set(field, value);
            }
        }
    }

    static List<String> names(JSONArray a) {
        List<String> r = new ArrayList<>();
        if (a != null) {
            for (Object o : a) {
                if (o instanceof String) {
                    r.add((String) o);
                } else if (o instanceof JSONObject && ((JSONObject) o).getString("class") != null) {
                    r.add(((JSONObject) o).getString("class"));
                }
            }
        }
        return r;
    }

    static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | LinkageError e) {
            throw new IllegalStateException("cannot create " + className + ": " + e, e);
        }
    }
}
