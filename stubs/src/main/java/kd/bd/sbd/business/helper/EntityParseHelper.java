/* Stand-in for the basedata app (bd.sbd): EntityParseHelper (captions of a bill's fields, as the platform's). */
package kd.bd.sbd.business.helper;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public class EntityParseHelper {
    private EntityParseHelper() {
    }

    public static String buildPropFullCaption(MainEntityType mainType, String fieldKey) {
        return kd.bos.designer.botp.EntityParseHelper.buildPropFullCaption(mainType, fieldKey);
    }

    public static String buildPropFullCaption(IDataEntityProperty property) {
        return kd.bos.designer.botp.EntityParseHelper.buildPropFullCaption(property);
    }
}
