/*
 * Narrows the default tree by excluding named fields. filterPro rejects any property whose name is
 * in the list, and it rejects every EntryProp regardless of the list. Entry types are checked
 * against the same list only when filtEntryFlag is set. Both base-data column hooks return empty
 * sets, so base-data properties never get sub-field children.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;

/**
 * @类名：FilterStrategy
 * @描述：过滤字段规则
 */
public class FilterStrategy extends DefaultSelectStrategy {

    /**
     * 需要过滤掉的字段
     */
    private List<String> filterField = new ArrayList<>();


    /**
     * When false, entry types fall back to the parent's filterEntryPro, which is the interface
     * default of true.
     */
    private boolean filtEntryFlag = false;

    public FilterStrategy(List<String> filterField){
        this.filterField = filterField;
    }

    public FilterStrategy(List<String> filterField,boolean filtEntryFlag){
        this.filterField = filterField;
        this.filtEntryFlag = filtEntryFlag;
    }

    @Override
    public boolean filterPro(IDataEntityProperty pro){
        String name = pro.getName();
        return !filterField.contains(name) && !(pro instanceof EntryProp);

    }

    @Override
    public boolean filterEntryPro(EntryType pro) {
        if(filtEntryFlag){
            String name = pro.getName();
            return !filterField.contains(name);
        }
        return super.filterEntryPro(pro);
    }



    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo) {
        return new HashSet<>();
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp) {
        return new HashSet<>();
    }
}
