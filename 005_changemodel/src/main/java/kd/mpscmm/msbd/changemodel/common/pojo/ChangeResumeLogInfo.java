/*
 * Holds one compared row, either the header or one entry line, and writes it by hand as compact
 * JSON. Setters fill the row keys and collect the field results. formatJson() emits whichever of
 * i, n, f, l and d are non-null, in that fixed order, followed by each field result in insertion
 * order. formatJson(String) wraps rows joined elsewhere under the entry key. Every key and value
 * goes through encode, so no value can end a JSON string early.
 */
package kd.mpscmm.msbd.changemodel.common.pojo;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 变更履历中一行（单据头或一行分录）的比较结果，拼成变更履历明细的 json 文本。
 * <p>一行序列化为 {"i":行标识,"n":名称,"f":比较标识,"l":行号,"d":显示字段,"字段标识":{字段比较结果},...}；
 * 调用方去掉末尾的 "}" 后接着拼下级分录数组。一组行用 {@link #formatJson(String)} 拼成 "分录标识":[行,...]。</p>
 * <p>文本中的双引号和反斜杠分别写成 &amp;#124; 和 &amp;#123;（读取方 ChangeResumeDetailPlugin.getTransString 还原）。</p>
 */
public class ChangeResumeLogInfo {

    /** 行标识（单据或源分录行主键） */
    private String keyId;

    /** 名称（单据信息或分录名称） */
    private String keyName;

    /** 行号，单据头为空 */
    private String keyLine;

    /** 分录行的显示字段值 */
    private String keyDisplayFieldName;

    /** 行比较标识：= 相同，* 修改，+ 新增，- 删除 */
    private String keyFlag;

    /** 分录标识，拼接分录数组时作为键 */
    private String key_caption;

    /** 字段标识 - 字段比较结果 */
    private final Map<String, ChangeResumeLogFieldInfo> logFieldInfos = new LinkedHashMap<>(16);

    public void setKeyId(String keyId) {
        this.keyId = keyId;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public void setKeyLine(String keyLine) {
        this.keyLine = keyLine;
    }

    public void setKeyDisplayFieldName(String keyDisplayFieldName) {
        this.keyDisplayFieldName = keyDisplayFieldName;
    }

    public void setKeyFlag(String keyFlag) {
        this.keyFlag = keyFlag;
    }

    public void setKey_caption(String key_caption) {
        this.key_caption = key_caption;
    }

    public void setLogFieldInfo(String field, ChangeResumeLogFieldInfo logFieldInfo) {
        // A null field or result is skipped silently, so formatJson never meets a null key or
        // value here.
        if (field != null && logFieldInfo != null) {
            logFieldInfos.put(field, logFieldInfo);
        }
    }

    /**
     * 本行转为 json 对象文本（以 "}" 结尾）
     *
     * @return {"i":..,"n":..,"f":..,"l":..,"d":..,"字段":{...}}
     */
    public String formatJson() {
        StringBuilder json = new StringBuilder("{");
        appendPair(json, "i", keyId);
        appendPair(json, "n", keyName);
        appendPair(json, "f", keyFlag);
        appendPair(json, "l", keyLine);
        appendPair(json, "d", keyDisplayFieldName);
        for (Map.Entry<String, ChangeResumeLogFieldInfo> entry : logFieldInfos.entrySet()) {
            // The builder holds only "{" until something is written, so a comma goes before every
            // item except the first one actually present. This holds even when all five header
            // values are null. Example: keyId "7", keyFlag "*" and the rest null give
            // {"i":"7","f":"*"}.
            if (json.length() > 1) {
                json.append(',');
            }
            // Field keys are encoded here, but the nested result is inserted as its own formatJson
            // returns it.
            json.append('"').append(encode(entry.getKey())).append("\":").append(entry.getValue().formatJson());
        }
        return json.append('}').toString();
    }

    /**
     * 一组分录行拼成 "分录标识":[行,...]（调用方再包上 {}）
     *
     * @param rows 已拼好的行 json，逗号分隔
     * @return "key_caption":[rows]
     */
    public String formatJson(String rows) {
        // A null rows value gives an empty array, and a null key_caption gives an empty key
        // through encode. Example: caption "billentry" with rows "{..},{..}" gives
        // "billentry":[{..},{..}].
        return '"' + encode(key_caption) + "\":[" + (rows == null ? "" : rows) + ']';
    }

    static void appendPair(StringBuilder json, String key, String value) {
        if (value == null) {
            return;
        }
        if (json.length() > 1) {
            json.append(',');
        }
        // Every value is written as a quoted string, so even a numeric line number comes out as
        // text.
        json.append('"').append(key).append("\":\"").append(encode(value)).append('"');
    }

    /**
     * 转义：反斜杠写成 &amp;#123;，双引号写成 &amp;#124;，控制字符按 json 转义
     */
    static String encode(String value) {
        if (value == null) {
            // Null becomes an empty string, which formatJson(String) relies on for a missing
            // key_caption.
            return "";
        }
        StringBuilder sb = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\':
                    sb.append("&#123;");
                    break;
                case '"':
                    sb.append("&#124;");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
