/* Stand-in host: metadata JSON files (metadata/<key>.json on the class path, merged with <key>.ext.json and any <key>.<part>.ext.json). */
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.*;

/**
 * Metadata files: metadata/&lt;key&gt;.json (format in the team contract) merged with &lt;key&gt;.ext.json.
 * Entity keys read beyond the contract's: "pkType": "string" (string primary key), "app", "dbRoute", "mainOrg",
 * "billNo", "billStatus", "billTypePara", "inheritPath", "pkName" (name of the pk property, default "id"), "views" ({"t_view": "SELECT ..."} made after the tables).
 * Field keys: "type", "column", "name", "ref", "default", "items" ({"value": "name"} of combo), "scale",
 * "control", "display" (shown property of a basedata), "dbIgnore", entry "table"/"pk"/"fk"/"seq"/"defaultRows"
 * (rows a new form starts with), "tableGroup" (the column kept in the main table, reached also as table
 * &lt;table&gt;_&lt;group&gt;, an H2 synonym).
 * Extra field types: qty, amount, price, datetime, time, mulcombo, multilangtext, bigint, material, org, mainorg,
 * unit, assistant, masterbasedata, flex, refbill, itemclass (basedata kinds). Sub-entry rows: pk fdetailid,
 * parent column fentryid. Multi-basedata table t_&lt;key&gt;_&lt;field&gt; (fpkid, fid, fbasedataid).
 */
public final class Metadata {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();
    private static final JSONObject NONE = new JSONObject();
    private static volatile Set<String> allKeys;
    /** Extensions by further parts: key -> file names &lt;key&gt;.&lt;part&gt;.ext.json (found by allKeys). */
    private static final Map<String, Set<String>> EXTRA_EXT = new ConcurrentHashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The metadata of a key merged with its extension, or null if there is none. Cached. */
    public static JSONObject json(String key) {
        if (key == null || key.isEmpty()) {
            return null;
        }
        JSONObject o = CACHE.computeIfAbsent(key, k -> {
            JSONObject base = read("metadata/" + k + ".json");
            JSONObject ext = read("metadata/" + k + ".ext.json");
            Set<String> more = allKeys().contains(k) ? EXTRA_EXT.getOrDefault(k, Set.of()) : Set.of();
            if (base == null && ext == null && more.isEmpty()) {
                return NONE;
            }
            if (base == null) {
                base = new JSONObject(true);
                base.put("key", k);
            }
            if (ext != null) {
                merge(base, ext);
            }
            for (String m : more) {
                merge(base, read("metadata/" + m));
            }
            if (!base.containsKey("key")) {
                base.put("key", k);
            }
            return base;
        });
        return o == NONE ? null : o;
    }

    private static JSONObject read(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = Metadata.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JSON.parseObject(text, Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("bad metadata " + path + ": " + e.getMessage(), e);
        }
    }

    private static void merge(JSONObject base, JSONObject ext) {
        for (Map.Entry<String, Object> e : ext.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            Object old = base.get(k);
            if ("plugins".equals(k) && old instanceof JSONArray && v instanceof JSONArray) {
                ((JSONArray) old).addAll((JSONArray) v);
            } else if ("operations".equals(k) && old instanceof JSONObject && v instanceof JSONObject) {
                JSONObject ops = (JSONObject) old;
                for (Map.Entry<String, Object> op : ((JSONObject) v).entrySet()) {
                    JSONObject baseOp = ops.getJSONObject(op.getKey());
                    JSONObject extOp = (JSONObject) op.getValue();
                    if (baseOp == null) {
                        ops.put(op.getKey(), extOp);
                        continue;
                    }
                    for (Map.Entry<String, Object> oe : extOp.entrySet()) {
                        Object ov = baseOp.get(oe.getKey());
                        if (ov instanceof JSONArray && oe.getValue() instanceof JSONArray) {
                            ((JSONArray) ov).addAll((JSONArray) oe.getValue());
                        } else if (ov == null) {
                            baseOp.put(oe.getKey(), oe.getValue());
                        }
                    }
                }
            } else if (old instanceof JSONObject && v instanceof JSONObject) {
                for (Map.Entry<String, Object> se : ((JSONObject) v).entrySet()) {
                    ((JSONObject) old).putIfAbsent(se.getKey(), se.getValue());
                }
            } else if (old == null) {
                base.put(k, v);
            }
        }
    }

    /** The keys of all metadata files on the class path (without .json / .ext.json). */
    public static Set<String> allKeys() {
        Set<String> keys = allKeys;
        if (keys != null) {
            return keys;
        }
        keys = new TreeSet<>();
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if (cl == null) {
                cl = Metadata.class.getClassLoader();
            }
            Enumeration<URL> urls = cl.getResources("metadata");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    File dir = new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
                    String[] names = dir.list();
                    if (names != null) {
                        for (String n : names) {
                            addKey(keys, n);
                        }
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection c = (JarURLConnection) url.openConnection();
                    try (JarFile jar = c.getJarFile()) {
                        Enumeration<JarEntry> en = jar.entries();
                        while (en.hasMoreElements()) {
                            String n = en.nextElement().getName();
                            if (n.startsWith("metadata/") && n.indexOf('/', 9) < 0) {
                                addKey(keys, n.substring(9));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        allKeys = keys;
        return keys;
    }

    private static void addKey(Set<String> keys, String fileName) {
        int dot = fileName.indexOf('.');
        if (fileName.endsWith(".ext.json") && dot < fileName.length() - 9) {
            // a further part's extension of the same entity: metadata/<key>.<part>.ext.json
            EXTRA_EXT.computeIfAbsent(fileName.substring(0, dot), x -> new TreeSet<>()).add(fileName);
            keys.add(fileName.substring(0, dot));
        } else if (fileName.endsWith(".ext.json")) {
            keys.add(fileName.substring(0, fileName.length() - 9));
        } else if (fileName.endsWith(".json")) {
            keys.add(fileName.substring(0, fileName.length() - 5));
        }
    }

    // ------------------------------------------------------------------ entity types

    /** The entity type built from metadata/<key>.json, or null when there is no such file. Cached. */
    public static MainEntityType entityType(String key) {
        if (key == null) {
            return null;
        }
        MainEntityType t = TYPES.get(key);
        if (t != null) {
            return t;
        }
        JSONObject j = json(key);
        if (j == null) {
            return null;
        }
        synchronized (TYPES) {
            t = TYPES.get(key);
            if (t == null) {
                t = buildMain(key, j);
                TYPES.put(key, t);
            }
        }
        return t;
    }

    private static MainEntityType buildMain(String key, JSONObject j) {
        String kind = j.getString("type") == null ? "dynamic" : j.getString("type");
        MainEntityType t;
        if ("bill".equals(kind)) {
            BillEntityType b = new BillEntityType(key);
            if (j.getString("billNo") != null) {
                b.setBillNo(j.getString("billNo"));
            }
            b.setBillTypePara(j.getString("billTypePara"));
            if (j.getString("billStatus") != null) {
                b.setBillStatus(j.getString("billStatus"));
            }
            t = b;
        } else if ("basedata".equals(kind)) {
            t = new BasedataEntityType(key);
        } else {
            t = new MainEntityType(key);
        }
        t.setEntityKind(kind);
        t.setJson(j);
        t.setAlias(j.getString("table") != null ? j.getString("table") : "t_" + key);
        t.setPkColumn(j.getString("pk") != null ? j.getString("pk") : "fid");
        t.setDisplayName(new LocaleString(j.getString("name") != null ? j.getString("name") : key));
        String app = j.getString("app");
        if (app == null) {
            int us = key.indexOf('_');
            app = us > 0 ? key.substring(0, us) : key;
        }
        t.setAppId(app);
        t.setMainOrg(j.getString("mainOrg"));
        if (j.getString("inheritPath") != null) {
            t.setInheritPath(j.getString("inheritPath"));
        }
        if (j.getString("dbRoute") != null) {
            t.setDBRouteKey(j.getString("dbRoute"));
        }
        addPk(t, t.getPkColumn(), "string".equals(j.getString("pkType")));
        if (j.getString("pkName") != null) {
            t.getPrimaryKey().setName(j.getString("pkName"));
        }
        addFields(t, key, j.getJSONObject("fields"), 0);
        return t;
    }

    private static void addPk(EntityType t, String column, boolean stringPk) {
        PKFieldProp pk = new PKFieldProp();
        pk.setName("id");
        pk.setAlias(column);
        if (stringPk) {
            pk.setPropertyType(String.class);
            pk.setDefaultValue("");
        }
        t.registerProperty(pk);
        t.setPrimaryKey(pk);
    }

    private static void addFields(EntityType owner, String key, JSONObject fields, int depth) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String name = e.getKey();
            JSONObject f = e.getValue() instanceof JSONObject ? (JSONObject) e.getValue() : new JSONObject();
            if (name.equals(owner.getPrimaryKey().getName()) || (depth > 0 && "seq".equals(name))) {
                continue;
            }
            String type = f.getString("type") == null ? "text" : f.getString("type").toLowerCase();
            DynamicProperty p;
            switch (type) {
                case "entry":
                case "subentry": {
                    boolean sub = "subentry".equals(type) || depth > 0;
                    EntryType et = sub ? new SubEntryType(name) : new EntryType(name);
                    et.setParent(owner);
                    et.setDisplayName(new LocaleString(f.getString("name") != null ? f.getString("name") : name));
                    et.setAlias(f.getString("table") != null ? f.getString("table") : "t_" + key + "_" + name);
                    et.setDBRouteKey(owner.getDBRouteKey());
                    et.setPkColumn(f.getString("pk") != null ? f.getString("pk") : (sub ? "fdetailid" : "fentryid"));
                    et.setParentColumn(f.getString("fk") != null ? f.getString("fk") : owner.getPkColumn());
                    et.setSeqColumn(f.getString("seq") != null ? f.getString("seq") : "fseq");
                    addPk(et, et.getPkColumn(), false);
                    IntegerProp seq = new IntegerProp();
                    seq.setName("seq");
                    seq.setAlias(et.getSeqColumn());
                    et.registerProperty(seq);
                    addFields(et, key, f.getJSONObject("fields"), depth + 1);
                    EntryProp ep = sub ? new SubEntryProp() : new EntryProp();
                    ep.setItemType(et);
                    p = ep;
                    break;
                }
                case "mulbasedata":
                case "attachment": {
                    MulBasedataProp mp = "attachment".equals(type) ? new AttachmentProp() : new MulBasedataProp();
                    String ref = f.getString("ref") != null ? f.getString("ref") : ("attachment".equals(type) ? "bd_attachment" : null);
                    mp.setBaseEntityId(ref);
                    mp.setTableName(f.getString("table") != null ? f.getString("table") : "t_" + key + "_" + name);
                    EntityType it = new EntityType(name);
                    it.setParent(owner);
                    it.setAlias(mp.getTableName());
                    it.setPkColumn("fpkid");
                    addPk(it, "fpkid", false);
                    it.getPrimaryKey().setName("pkid");
                    BasedataProp bp = new BasedataProp();
                    bp.setName("fbasedataid");
                    bp.setAlias("fbasedataid");
                    bp.setBaseEntityId(ref);
                    it.registerProperty(bp);
                    mp.setItemType(it);
                    p = mp;
                    break;
                }
                case "basedata":
                case "material":
                case "masterbasedata":
                case "org":
                case "mainorg":
                case "unit":
                case "assistant":
                case "flex":
                case "refbill":
                case "itemclass": {
                    BasedataProp bp;
                    switch (type) {
                        case "material": bp = new MaterielProp(); break;
                        case "masterbasedata": bp = new MasterBasedataProp(); break;
                        case "org": bp = new OrgProp(); break;
                        case "mainorg": bp = new MainOrgProp(); break;
                        case "unit": bp = new UnitProp(); break;
                        case "assistant": bp = new AssistantProp(); break;
                        case "flex": bp = new FlexProp(); break;
                        case "refbill": bp = new RefBillProp(); break;
                        case "itemclass": bp = new ItemClassProp(); break;
                        default: bp = new BasedataProp(); break;
                    }
                    bp.setBaseEntityId(f.getString("ref"));
                    if (f.getString("display") != null) {
                        bp.setDisplayProp(f.getString("display"));
                    }
                    bp.setAlias(f.getString("column") != null ? f.getString("column") : "f" + name + "id");
                    p = bp;
                    break;
                }
                default:
                    p = simpleProp(type, f);
                    p.setAlias(f.getString("column") != null ? f.getString("column") : "f" + name);
                    break;
            }
            p.setName(name);
            if (f.getString("name") != null) {
                p.setDisplayName(new LocaleString(f.getString("name")));
            }
            if (f.containsKey("default")) {
                p.setDefaultValue(p.convertValue(f.get("default")));
            }
            if (f.getBooleanValue("dbIgnore")) {
                p.setDbIgnore(true);
            }
            if (f.getString("tableGroup") != null) {
                p.setTableGroup(f.getString("tableGroup"));
            }
            owner.registerProperty(p);
        }
    }

    private static DynamicProperty simpleProp(String type, JSONObject f) {
        switch (type) {
            case "integer":
            case "int":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "bigint":
                return new BigIntProp();
            case "decimal":
            case "qty":
            case "amount":
            case "price": {
                DecimalProp d = "qty".equals(type) ? new QtyProp()
                    : "amount".equals(type) ? new AmountProp() : "price".equals(type) ? new PriceProp() : new DecimalProp();
                if (f.getInteger("scale") != null) {
                    d.setScale(f.getInteger("scale"));
                }
                d.setControlPropName(f.getString("control"));
                return d;
            }
            case "boolean":
                return new BooleanProp();
            case "date":
                return new DateProp();
            case "datetime":
                return new DateTimeProp();
            case "time":
                return new TimeProp();
            case "combo":
            case "mulcombo": {
                ComboProp c = "mulcombo".equals(type) ? new MulComboProp() : new ComboProp();
                Object items = f.get("items");
                if (items instanceof JSONObject) {
                    for (Map.Entry<String, Object> it : ((JSONObject) items).entrySet()) {
                        c.getComboItems().add(new ValueMapItem("", it.getKey(), new LocaleString(String.valueOf(it.getValue()))));
                    }
                }
                return c;
            }
            case "multilangtext":
            case "mulilangtext":
                return new MuliLangTextProp();
            case "largetext":
                return new LargeTextProp();
            default:
                return new TextProp();
        }
    }

    /** Drops the cached types and JSON (tests that add metadata at run time). */
    public static void reset() {
        CACHE.clear();
        TYPES.clear();
        allKeys = null;
    }
}
