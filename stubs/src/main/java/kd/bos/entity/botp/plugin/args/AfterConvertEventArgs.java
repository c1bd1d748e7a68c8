/* Stand-in for the Kingdee Cosmic platform: AfterConvertEventArgs. The target set holds the target bills
   (key: target entity) and their entry rows (key: entry); each carries "ConvertSource", the list of source
   rows it came from. A source row has "id" (source bill id) and one property per mapped source field;
   getFldProperties() gives that property by source field key (e.g. "billentry.id"). */
package kd.bos.entity.botp.plugin.args;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet,
            Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties == null ? new LinkedHashMap<>() : fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
