/* Stand-in for the Kingdee Cosmic platform: JsonUtil (on fastjson). */
package kd.sdk.kingscript.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtil {
    private JsonUtil() {
    }

    public static JSONObject parseObject(String json) {
        return JSON.parseObject(json);
    }

    public static String toJSONString(Object value) {
        return JSON.toJSONString(value);
    }
}
