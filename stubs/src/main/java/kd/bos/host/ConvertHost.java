/* Stand-in host: the convert (BOTP) push. The rule comes from the metadata's "convertRules" (of the source or
   the target entity): {"source", "target", "sourceEntry", "targetEntry", "plugins": [...],
   "fieldMap": {"<target field>": "<source field>"}} (fields of the header or of the entry, by name or as
   "entry.field"); "defaults": {"<target field>": value} sets fixed values (basedata as {"number": ..}) before the
   plug-ins run. One target bill per source bill, one target entry row per selected source entry row; the
   rule's plug-ins get initVariable, afterFieldMapping and afterConvert; links go to BFTrackerServiceHelper.
   Targets are not saved. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;

public final class ConvertHost {
    private static final Log LOG = LogFactory.getLog(ConvertHost.class);
    private static final Map<String, JSONObject> DEFAULTS = new java.util.concurrent.ConcurrentHashMap<>();

    private ConvertHost() {
    }

    /** A target bill or row with its convert values (e.g. "ConvertSource"). */
    public static class ConvertDataEntity extends ExtendedDataEntity {
        private final Map<String, Object> extra = new HashMap<>();

        public ConvertDataEntity(DynamicObject dataEntity, int dataEntityIndex, int rowIndex) {
            super(dataEntity, dataEntityIndex, rowIndex);
        }

        @Override
        public Object getValue(String name) {
            return extra.containsKey(name) ? extra.get(name) : super.getValue(name);
        }

        @Override
        public void setValue(String name, Object value) {
            if (extra.containsKey(name) || !getDataEntity().containsProperty(name)) {
                extra.put(name, value);
            } else {
                super.setValue(name, value);
            }
        }
    }

    /** Finds a rule: by id, else the first from source to target. */
    public static ConvertRuleElement findRule(String source, String target, String ruleId) {
        for (String key : new String[] {source, target}) {
            JSONObject meta = key == null ? null : Metadata.json(key);
            JSONObject rules = meta == null ? null : meta.getJSONObject("convertRules");
            if (rules == null) {
                continue;
            }
            for (String id : rules.keySet()) {
                JSONObject r = rules.getJSONObject(id);
                boolean match = ruleId != null ? ruleId.equals(id)
                        : (source == null || source.equals(r.getString("source")))
                            && (target == null || target.equals(r.getString("target")));
                if (match) {
                    return toRule(id, r);
                }
            }
        }
        return null;
    }

    private static ConvertRuleElement toRule(String id, JSONObject r) {
        ConvertRuleElement rule = new ConvertRuleElement();
        rule.setId(id);
        rule.setName(r.getString("name"));
        rule.setSourceEntityNumber(r.getString("source"));
        rule.setTargetEntityNumber(r.getString("target"));
        rule.getLinkEntityPolicy().setSourceEntryKey(r.getString("sourceEntry"));
        rule.getLinkEntityPolicy().setTargetEntryKey(r.getString("targetEntry"));
        JSONArray plugins = r.getJSONArray("plugins");
        if (plugins != null) {
            for (Object p : plugins) {
                rule.getPlugins().add(p instanceof JSONObject ? ((JSONObject) p).getString("class") : String.valueOf(p));
            }
        }
        if (r.getJSONObject("defaults") != null) {
            DEFAULTS.put(id, r.getJSONObject("defaults"));
        }
        JSONObject map = r.getJSONObject("fieldMap");
        if (map != null) {
            for (String k : map.keySet()) {
                rule.getFieldMap().put(k, map.getString(k));
            }
        }
        return rule;
    }

    private static String firstEntry(EntityType type) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof DynamicCollectionProperty && ((DynamicCollectionProperty) p).getItemType() instanceof EntryType) {
                return p.getName();
            }
        }
        return null;
    }

    private static EntityType entryType(EntityType type, String entry) {
        IDataEntityProperty p = entry == null ? null : type.getProperty(entry);
        return p instanceof DynamicCollectionProperty ? (EntityType) ((DynamicCollectionProperty) p).getItemType() : null;
    }

    /** Where a field lives: "h" header, "e" entry, null nowhere; name without the entry prefix. */
    private static String[] locate(EntityType head, String entry, EntityType entryType, String field) {
        String name = field;
        if (entry != null && field.startsWith(entry + ".")) {
            name = field.substring(entry.length() + 1);
            return new String[] {"e", name};
        }
        if (head.getProperty(name) != null || "id".equals(name)) {
            return new String[] {"h", name};
        }
        if (entryType != null && entryType.getProperty(name) != null) {
            return new String[] {"e", name};
        }
        return new String[] {null, name};
    }

    private static Object read(DynamicObject bill, DynamicObject row, String[] loc) {
        if ("h".equals(loc[0])) {
            return "id".equals(loc[1]) ? bill.getPkValue() : bill.get(loc[1]);
        }
        if ("e".equals(loc[0]) && row != null) {
            return "id".equals(loc[1]) ? row.getPkValue() : row.get(loc[1]);
        }
        return null;
    }

    /**
     * A source basedata value for a target field that refers to another entity of the same master data: a material
     * info (bd_materialpurchaseinfo ...) becomes its material (masterid), a material its info of that masterid.
     */
    private static Object mapped(EntityType type, String field, Object v) {
        IDataEntityProperty p = type == null ? null : type.getProperty(field);
        if (!(v instanceof DynamicObject) || !(p instanceof BasedataProp)) {
            return v;
        }
        String to = ((BasedataProp) p).getBaseEntityId();
        DynamicObject o = (DynamicObject) v;
        if (to == null || to.equals(o.getDataEntityType().getName()) || !o.containsProperty("masterid")) {
            return v;
        }
        DynamicObject master = o.getDynamicObject("masterid");
        if (master != null && to.equals(master.getDataEntityType().getName())) {
            return master;
        }
        MainEntityType toType = EntityMetadataCache.getDataEntityType(to);
        if (master == null || toType.getProperty("masterid") == null) {
            return v;
        }
        DynamicObject[] infos = BusinessDataServiceHelper.load(to, "id",
                new QFilter[] {new QFilter("masterid", "=", master.getPkValue())});
        return infos.length == 0 ? null : BusinessDataServiceHelper.loadSingle(infos[0].getPkValue(), to);
    }

    private static Long asLong(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof Number ? ((Number) o).longValue() : Long.valueOf(String.valueOf(o));
    }

    private static void setDefaults(ConvertRuleElement rule, DynamicObject target, String where, EntityType head,
            String entry, EntityType entryType) {
        JSONObject defaults = DEFAULTS.get(rule.getId());
        if (defaults == null) {
            return;
        }
        for (String k : defaults.keySet()) {
            String[] t = locate(head, entry, entryType, k);
            if (where.equals(t[0])) {
                JSONObject one = new JSONObject();
                one.put(t[1], defaults.get(k));
                try {
                    HostData.fill(target, one);
                } catch (IllegalArgumentException e) { // a default basedata the data lacks stays empty
                    LOG.warn("convert default " + k + ": " + e.getMessage());
                }
            }
        }
    }

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        ConvertRuleElement rule = findRule(args.getSourceEntityNumber(), args.getTargetEntityNumber(),
                args.getRuleId());
        if (rule == null) {
            result.setSuccess(false);
            result.setMessage("No convert rule from " + args.getSourceEntityNumber() + " to "
                    + args.getTargetEntityNumber() + (args.getRuleId() == null ? "" : " (" + args.getRuleId() + ")"));
            return result;
        }
        result.setRuleId(rule.getId());
        String srcKey = rule.getSourceEntityNumber() != null ? rule.getSourceEntityNumber() : args.getSourceEntityNumber();
        String tgtKey = rule.getTargetEntityNumber() != null ? rule.getTargetEntityNumber() : args.getTargetEntityNumber();
        MainEntityType srcType = EntityMetadataCache.getDataEntityType(srcKey);
        MainEntityType tgtType = EntityMetadataCache.getDataEntityType(tgtKey);
        String srcEntry = rule.getLinkEntityPolicy().getSourceEntryKey();
        if (srcEntry == null) {
            srcEntry = firstEntry(srcType);
            rule.getLinkEntityPolicy().setSourceEntryKey(srcEntry);
        }
        String tgtEntry = rule.getLinkEntityPolicy().getTargetEntryKey();
        if (tgtEntry == null) {
            tgtEntry = firstEntry(tgtType);
            rule.getLinkEntityPolicy().setTargetEntryKey(tgtEntry);
        }
        EntityType srcEntryType = entryType(srcType, srcEntry);
        EntityType tgtEntryType = entryType(tgtType, tgtEntry);

        // selected bills and rows
        Map<Object, Set<Object>> selected = new LinkedHashMap<>();
        for (ListSelectedRow r : args.getSelectedRows()) {
            Set<Object> rows = selected.computeIfAbsent(asLong(r.getPrimaryKeyValue()), k -> new LinkedHashSet<>());
            if (r.getEntryPrimaryKeyValue() != null) {
                rows.add(asLong(r.getEntryPrimaryKeyValue()));
            }
        }
        DynamicObject[] bills = BusinessDataServiceHelper.load(selected.keySet().toArray(), srcType);

        // source row type: id plus one property per mapped source field and the source entry's id
        List<String> srcFields = new ArrayList<>();
        if (srcEntry != null) {
            srcFields.add(srcEntry + ".id");
        }
        for (String s : rule.getFieldMap().values()) {
            if (!srcFields.contains(s)) {
                srcFields.add(s);
            }
        }
        DynamicObjectType rowType = new DynamicObjectType("ConvertSource");
        rowType.setPrimaryKey(rowType.registerSimpleProperty("id", Long.class, 0L));
        Map<String, DynamicProperty> fldProps = new LinkedHashMap<>();
        for (int i = 0; i < srcFields.size(); i++) {
            fldProps.put(srcFields.get(i), rowType.registerSimpleProperty("f" + (i + 1), Object.class, null));
        }

        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        List<DynamicObject> targets = new ArrayList<>();
        int billIndex = 0;
        for (DynamicObject bill : bills) {
            try {
                DynamicObject tgt = BusinessDataServiceHelper.newDynamicObject(tgtKey);
                long tgtId = DB.genLongId(tgtType.getAlias() == null ? "t_" + tgtKey : tgtType.getAlias());
                tgt.set("id", tgtId);
                List<DynamicObject> billSources = new ArrayList<>();
                Set<Object> rows = selected.get(asLong(bill.getPkValue()));
                List<DynamicObject> srcRows = new ArrayList<>();
                if (srcEntry != null) {
                    for (DynamicObject r : bill.getDynamicObjectCollection(srcEntry)) {
                        if (rows == null || rows.isEmpty() || rows.contains(asLong(r.getPkValue()))) {
                            srcRows.add(r);
                        }
                    }
                }
                // header fields
                for (Map.Entry<String, String> m : rule.getFieldMap().entrySet()) {
                    String[] t = locate(tgtType, tgtEntry, tgtEntryType, m.getKey());
                    if ("h".equals(t[0]) && !"id".equals(t[1])) {
                        String[] s = locate(srcType, srcEntry, srcEntryType, m.getValue());
                        tgt.set(t[1], mapped(tgtType, t[1], read(bill, srcRows.isEmpty() ? null : srcRows.get(0), s)));
                    }
                }
                setDefaults(rule, tgt, "h", tgtType, tgtEntry, tgtEntryType);
                ConvertDataEntity billEntity = new ConvertDataEntity(tgt, billIndex, 0);
                int rowIndex = 0;
                List<ExtendedDataEntity> rowEntities = new ArrayList<>();
                for (DynamicObject srcRow : srcRows) {
                    DynamicObject src = new DynamicObject(rowType);
                    src.set("id", bill.getPkValue());
                    for (Map.Entry<String, DynamicProperty> f : fldProps.entrySet()) {
                        src.set(f.getValue().getName(), read(bill, srcRow,
                                locate(srcType, srcEntry, srcEntryType, f.getKey())));
                    }
                    billSources.add(src);
                    if (tgtEntry == null) {
                        continue;
                    }
                    DynamicObjectCollection tgtRows = tgt.getDynamicObjectCollection(tgtEntry);
                    DynamicObject tgtRow = tgtRows.addNew();
                    long tgtRowId = DB.genLongId(tgtEntryType == null || tgtEntryType.getAlias() == null
                            ? "t_" + tgtKey + "_" + tgtEntry : tgtEntryType.getAlias());
                    tgtRow.set("id", tgtRowId);
                    for (Map.Entry<String, String> m : rule.getFieldMap().entrySet()) {
                        String[] t = locate(tgtType, tgtEntry, tgtEntryType, m.getKey());
                        if ("e".equals(t[0]) && !"id".equals(t[1])) {
                            tgtRow.set(t[1], mapped(tgtEntryType, t[1],
                                    read(bill, srcRow, locate(srcType, srcEntry, srcEntryType, m.getValue()))));
                        }
                    }
                    setDefaults(rule, tgtRow, "e", tgtType, tgtEntry, tgtEntryType);
                    ConvertDataEntity rowEntity = new ConvertDataEntity(tgtRow, billIndex, rowIndex++);
                    List<DynamicObject> one = new ArrayList<>();
                    one.add(src);
                    rowEntity.setValue("ConvertSource", one);
                    rowEntities.add(rowEntity);
                    BFTrackerServiceHelper.addLink(srcKey, asLong(bill.getPkValue()), asLong(srcRow.getPkValue()),
                            tgtKey, tgtId, tgtRowId);
                }
                if (srcRows.isEmpty()) {
                    DynamicObject src = new DynamicObject(rowType);
                    src.set("id", bill.getPkValue());
                    billSources.add(src);
                    BFTrackerServiceHelper.addLink(srcKey, asLong(bill.getPkValue()), null, tgtKey, tgtId, null);
                }
                billEntity.setValue("ConvertSource", billSources);
                set.add(tgtKey, billEntity);
                if (tgtEntry != null) {
                    set.AddExtendedDataEntities(tgtEntry, rowEntities);
                }
                targets.add(tgt);
                billIndex++;
            } catch (RuntimeException e) {
                LOG.error("convert of " + srcKey + " " + bill.getPkValue() + " failed", e);
                result.setSuccess(false);
                result.getBillReports().add(new SourceBillReport(bill.getPkValue(), null, null, e.getMessage()));
            }
        }

        // the rule's plug-ins
        try {
            AfterConvertEventArgs after = new AfterConvertEventArgs(set, fldProps);
            for (String cls : rule.getPlugins()) {
                // The rule's plug-ins are only made and sent initVariable, afterFieldMapping and
                // afterConvert here, in that order, each plug-in in turn; the platform's convert
                // service also raises further events on a convert plug-in, such as
                // beforeBuildRowCondition, afterBuildQueryParemeter and afterCreateTarget, so
                // plug-in code that relies on those events does not run in this stub.
                AbstractConvertPlugIn p = (AbstractConvertPlugIn) Class.forName(cls).getDeclaredConstructor().newInstance();
                p.setContext(srcType, tgtType, rule, OperateOption.create());
                p.initVariable();
                p.afterFieldMapping();
                p.afterConvert(after);
            }
        } catch (ReflectiveOperationException e) {
            result.setSuccess(false);
            result.setMessage("Convert plug-in: " + e);
            return result;
        } catch (RuntimeException e) {
            LOG.error("convert plug-in failed", e);
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
        result.getTargetObjects().addAll(targets);
        if (bills.length == 0) {
            result.setSuccess(false);
            result.setMessage("No source bill to convert.");
        }
        return result;
    }
}
