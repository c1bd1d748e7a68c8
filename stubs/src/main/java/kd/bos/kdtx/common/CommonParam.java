/* Stand-in for the Kingdee Cosmic platform: CommonParam (parameters of a distributed-transaction service). */
package kd.bos.kdtx.common;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class CommonParam implements Serializable {
    private static final long serialVersionUID = 1L;
    private final Map<String, Object> values = new HashMap<>();

    public CommonParam() {
    }

    public CommonParam(Map<String, Object> values) {
        if (values != null) {
            this.values.putAll(values);
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public CommonParam put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    @Override
    public String toString() {
        return "CommonParam" + values;
    }
}
