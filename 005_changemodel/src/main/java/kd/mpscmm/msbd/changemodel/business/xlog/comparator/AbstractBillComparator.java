/*
 * Base for comparing an original bill with its changed copy. Subclasses set logFields, srcBill and
 * changeBill. compareDiff then resolves the level tree for the bill's entity and starts the
 * recursive comparison at the top level with parent id "0".
 */
package kd.mpscmm.msbd.changemodel.business.xlog.comparator;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.changemodel.business.helper.XlogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LevelFieldsInfo;
import kd.mpscmm.msbd.changemodel.business.xlog.pojo.LogEntryInfo;

public abstract class AbstractBillComparator {

    protected Set<String> logFields;

    protected DynamicObject srcBill;

    protected DynamicObject changeBill;

    /**
     * Insertion-ordered and never cleared, so a second compareDiff run adds to the first run's
     * entries.
     */
    protected Map<String, LogEntryInfo> resultMap = new LinkedHashMap<>(8);


    /**
     * 比较变化
     */
    public void compareDiff() {

        LevelFieldsInfo levelFields =
                XlogHelper.getLevelFields(srcBill.getDataEntityType().getName(), logFields);
        compareDiff(levelFields, srcBill, changeBill, "0");
    }

    abstract boolean compareDiff(LevelFieldsInfo levelFields, DynamicObject srcDyn,
            DynamicObject changeDyn, Object parentId);

    public Map<String, LogEntryInfo> getResultMap() {
        return resultMap;
    }


}
