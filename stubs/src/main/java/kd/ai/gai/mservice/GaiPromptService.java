/* Stand-in for the generative-AI app (ai.gai): GaiPromptService. syncCall turns recognised text into JSON: text
   that is JSON already is returned as it is; otherwise each block of "key: value" (or "key=value") lines,
   blocks separated by blank lines, becomes one object. Answer: {"status": true, "data": {"llmValue": "[..]"}}
   (status false with errMsg when nothing could be read). */
package kd.ai.gai.mservice;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class GaiPromptService {

    public Map<String, Object> syncCall(Object promptId, String input, Map<String, String> vars) {
        Map<String, Object> result = new HashMap<>();
        String text = input == null ? "" : input.trim();
        String value = null;
        if (text.startsWith("[") || text.startsWith("{")) {
            try {
                JSON.parse(text);
                value = text;
            } catch (RuntimeException e) {
                value = null;
            }
        }
        if (value == null) {
            JSONArray rows = new JSONArray();
            for (String block : text.split("\\n\\s*\\n")) {
                JSONObject row = new JSONObject(true);
                for (String line : block.split("\\n")) {
                    int i = line.indexOf(':') >= 0 ? line.indexOf(':') : line.indexOf('=');
                    if (i > 0) {
                        row.put(line.substring(0, i).trim(), line.substring(i + 1).trim());
                    }
                }
                if (!row.isEmpty()) {
                    rows.add(row);
                }
            }
            value = rows.isEmpty() ? null : rows.toJSONString();
        }
        if (value == null) {
            result.put("status", Boolean.FALSE);
            result.put("errMsg", "The prompt found nothing to read in the input.");
            return result;
        }
        result.put("status", Boolean.TRUE);
        Map<String, Object> data = new HashMap<>();
        data.put("llmValue", value);
        result.put("data", data);
        return result;
    }
}
