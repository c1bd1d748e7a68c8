/* Stand-in for the Kingdee Cosmic platform: ConvertRuleElement (a convert rule, read from the metadata's
   "convertRules": source, target, sourceEntry, targetEntry, plugins, fieldMap {target field: source field}). */
package kd.bos.entity.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ConvertRuleElement {
    private String id;
    private String name;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();
    private final List<String> plugins = new ArrayList<>();
    private final Map<String, String> fieldMap = new LinkedHashMap<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public Map<String, String> getFieldMap() {
        return fieldMap;
    }
}
