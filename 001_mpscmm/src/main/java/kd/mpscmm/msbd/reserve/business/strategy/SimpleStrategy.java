/*
 * Builds the default tree with two changes. Entry types whose class is exactly LinkEntryType are
 * excluded, while subclasses still pass. Both base-data column hooks return empty sets, so
 * base-data properties get no sub-field children.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.property.BasedataProp;

/**
 * @类名：SimpleStrategy
 */
public class SimpleStrategy extends DefaultSelectStrategy {


    @Override
    public boolean filterEntryPro(EntryType pro) {
        if(pro.getClass().equals(LinkEntryType.class)){
            return false;
        }

        return true;
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo){
        return new HashSet<>();
    }

    @Override
    public Set<String> getNeedColsOfBaseData(String baseDataNo, BasedataProp basedataProp){
        return new HashSet<>();
    }

}
