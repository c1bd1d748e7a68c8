/* Stand-in for the Kingdee Cosmic platform: AttachmentServiceHelper. Attachments of a bill's attachment panel
   live in memory: each is a map (uid, name, url, size, description, lastModified ...); the file itself is in
   the attachment FileService under its url. */
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.fileservice.FileServiceFactory;

public class AttachmentServiceHelper {
    private static final Map<String, List<Map<String, Object>>> PANELS = new ConcurrentHashMap<>();
    private static final Map<Object, Map<String, Object>> BY_PK = new ConcurrentHashMap<>();
    private static final AtomicLong SEQ = new AtomicLong(1);
    private static final DynamicObjectType ATT_TYPE = new DynamicObjectType("bos_attachment");

    static {
        ATT_TYPE.setPrimaryKey(ATT_TYPE.registerSimpleProperty("id", Long.class, 0L));
        ATT_TYPE.registerSimpleProperty("uid", String.class, null);
        ATT_TYPE.registerSimpleProperty("name", String.class, null);
        ATT_TYPE.registerSimpleProperty("url", String.class, null);
    }

    private AttachmentServiceHelper() {
    }

    private static String key(String formId, Object pk, String attachKey) {
        return formId + "|" + pk + "|" + (attachKey == null ? "attachmentpanel" : attachKey);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> m : PANELS.getOrDefault(key(formId, pkId, attachKey), new ArrayList<>())) {
            list.add(new HashMap<>(m));
        }
        return list;
    }

    /** Adds attachments to the panel (each gets a pk; "url" names the file). */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<Map<String, Object>> panel = PANELS.computeIfAbsent(key(formId, pkId, attachKey), k -> new ArrayList<>());
        for (Map<String, Object> a : attachments) {
            Map<String, Object> copy = new HashMap<>(a);
            long pk = SEQ.getAndIncrement();
            copy.put("pkid", pk);
            if (copy.get("uid") == null) {
                copy.put("uid", "rc-upload-" + pk);
            }
            panel.add(copy);
            BY_PK.put(pk, copy);
        }
    }

    public static void remove(String formId, Object pkId, Object uid) {
        List<Map<String, Object>> panel = PANELS.get(key(formId, pkId, null));
        for (List<Map<String, Object>> p : PANELS.values()) {
            p.removeIf(m -> uid != null && uid.equals(m.get("uid")));
        }
        if (panel != null) {
            panel.removeIf(m -> uid != null && uid.equals(m.get("uid")));
        }
    }

    /** The attachment row (id, uid, name, url) of an attachment uid, or null. */
    public static DynamicObject getAttCreatorByUID(String uid) {
        for (Map.Entry<Object, Map<String, Object>> e : BY_PK.entrySet()) {
            if (uid != null && uid.equals(e.getValue().get("uid"))) {
                DynamicObject o = new DynamicObject(ATT_TYPE);
                o.set("id", e.getKey());
                o.set("uid", uid);
                o.set("name", (String) e.getValue().get("name"));
                o.set("url", (String) e.getValue().get("url"));
                return o;
            }
        }
        return null;
    }

    public static AttachmentDto getAttachmentInfoByAttPk(Object attPk) {
        Map<String, Object> m = BY_PK.get(attPk);
        if (m == null) {
            return null;
        }
        return new AttachmentDto(attPk, (String) m.get("name"), (String) m.get("url"));
    }

    /** Copies a temporary file into the attachment file service; returns its path. */
    public static String saveTempToFileService(String tempUrl, String appId, String formId, Object pkId,
            String name) {
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(tempUrl);
        String path = "/" + appId + "/" + formId + "/" + pkId + "/" + SEQ.getAndIncrement() + "/" + name;
        FileServiceFactory.getAttachmentFileService().upload(path, in);
        return path;
    }
}
