/*
 * Reads a custom parameter stored as a JSON string. The string holds a list of objects, each with
 * a "name" and a "val". getValue finds a value by name without regard to case.
 * getProperytMappingValue builds on it: it reads the "propertymapping" parameter as a JSON object
 * and maps a field key to another key. A non-string input gives null from both fromJsonString and
 * getValue.
 */
package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 方法参数工具解析类
 */
public class MethodParameterUtil {

    private static final Log LOG = LogFactory.getLog(MethodParameterUtil.class);

    @SuppressWarnings("Normalize")
    public static List<Map<String, String>> fromJsonString(Object customparameter) {
        if (!(customparameter instanceof String)) {
            return null;
        }
        String temp = (String) customparameter;
        List<Map<String, String>> customparameters = new ArrayList(16);
        // If parsing throws, the error is logged and the empty list made above is returned, so
        // callers get an empty list rather than null.
        try {
            customparameters = (List) SerializationUtils.fromJsonString(temp, customparameters.getClass());
        } catch (Exception ee) {
            LOG.error(ee);
        }
        return customparameters;
    }

    public static String getValue(Object customparameter, String key) {
        if (!(customparameter instanceof String)) {
            return null;
        }
        String temp = (String) customparameter;
        List<Map<String, String>> customparameters = new ArrayList(16);

        // Any exception while parsing or matching is logged and leads to null, the same result as
        // when no name matches.
        try {
            customparameters = (List) SerializationUtils.fromJsonString(temp, customparameters.getClass());
            for (Map<String, String> methodParameter : customparameters) {
                if (methodParameter.get("name").equalsIgnoreCase(key)) {
                    return methodParameter.get("val");
                }
            }
        } catch (Exception ee) {
            LOG.error(ee);
        }
        return null;
    }

    // 获取属性映射的值
    public static String getProperytMappingValue(Object customparameter, String fieldKey) {
        // For example, a "propertymapping" value of {"qty":"baseqty"} maps the field key "QTY" to
        // "baseqty". A missing mapping, an unmatched key or a null value returns fieldKey
        // unchanged.
        String properytMappings = getValue(customparameter, "propertymapping");
        if (StringUtils.isEmpty(properytMappings)) {
            return fieldKey;
        }
        Map<String, String> map = (Map) SerializationUtils.fromJsonString(properytMappings, Map.class);
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key.equalsIgnoreCase(fieldKey)) {
                if (value == null) {
                    return fieldKey;
                }
                return value;
            }
        }

        return fieldKey;
    }
}
