/* Stand-in for the Kingdee Cosmic platform: SerializationUtils. */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/** JSON (fastjson) and Base64 (Java serialization) forms of objects. */
public class SerializationUtils {

    public static String toJsonString(Object o) {
        return JSON.toJSONString(o, SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString);
    }

    public static <T> T fromJsonString(String text, Class<T> cls) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseObject(text, cls);
    }

    public static <T> List<T> fromJsonStringToList(String text, Class<T> cls) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        return JSON.parseArray(text, cls);
    }

    public static String serializeToBase64(Object o) {
        try (ByteArrayOutputStream bo = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bo)) {
            out.writeObject(o);
            out.flush();
            return Base64.getEncoder().encodeToString(bo.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object deSerializeFromBase64(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
