/*
 * Models one source-bill entry, with its bill and entry ids, quantities in three units and a
 * parameter map of matching fields. isMatch decides whether a reserve or release RecordData
 * belongs to this entry. It does so first by comparing each match key in the two parameter maps,
 * then by checking the entry id, with a fallback through bill id or a map of linked entry ids.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.DateProp;

/**
 * <p>RecordBillEntryModel</p>
 * <p>基于源单分录的数据模型</p>
 */
public class RecordBillEntryModel {
    private long billId;

    private String billNo;

    private long entryId;

    private BigDecimal baseQty;

    private BigDecimal qty;

    private BigDecimal qty2nd;

    /**
     * No default map is created, so setParams must be called before isMatch, which reads this map
     * directly.
     */
    private Map<String, Object> params;

    public long getBillId() {
        return billId;
    }

    public void setBillId(long billId) {
        this.billId = billId;
    }

    public long getEntryId() {
        return entryId;
    }

    public void setEntryId(long entryId) {
        this.entryId = entryId;
    }

    public BigDecimal getBaseQty() {
        return baseQty;
    }

    public void setBaseQty(BigDecimal baseQty) {
        this.baseQty = baseQty;
    }

    public BigDecimal getQty() {
        return qty;
    }

    public void setQty(BigDecimal qty) {
        this.qty = qty;
    }

    public BigDecimal getQty2nd() {
        return qty2nd;
    }

    public void setQty2nd(BigDecimal qty2nd) {
        this.qty2nd = qty2nd;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returns false on the first match key whose values differ. Date fields, recognised by a
     * DateProp in invFieldMap, treat two nulls as equal; every other field fails when this entry's
     * value is null.
     */
    public boolean isMatch(Collection<String> matchKeys, long entryId, RecordData recordData,
                           Map<Object, List<Object>> bOTPEntryIdMap, Map<String, IDataEntityProperty> invFieldMap) {
        Map<String, Object> recordParams = recordData.getParams();
        for (String matchKey : matchKeys) {
            Object obj = this.params.get(matchKey);
            Object val = recordParams.get(matchKey);

            // 日期型字段比对方式不一样
            if (invFieldMap.get(matchKey) instanceof DateProp) {
                // A date left empty on both sides counts as a match; an empty date here against a
                // filled one on the record does not.
                if (obj == null) {
                    if (val == null) {
                        continue;
                    } else {
                        return false;
                    }
                }
                if (!obj.equals(val)) {
                    return false;
                }
            } else {
                // For non-date keys a null here fails even when the record's value is also null.
                if (obj == null) {
                    return false;
                }
                if (!obj.equals(val)) {
                    return false;
                }
            }
        }

        // 只有源单类型，或预留得数据才要判断分录id
        long recordDataEntryId = recordData.getEntryId();
        // The entry id check is skipped when the ids are equal or the record's reserve method is
        // "2".
        if(entryId != recordDataEntryId && !"2".equals(recordData.getReserveMethod())){
            // A record whose entry id equals this entry's bill id is accepted.
            if (Long.valueOf(this.billId).equals(recordDataEntryId)) {
                return true;
            } else if(bOTPEntryIdMap.size() != 0){
                if(bOTPEntryIdMap.get(entryId) == null){
                    return false;
                }
                return bOTPEntryIdMap.get(entryId).contains(recordDataEntryId);
            } else {
                return false;
            }
        }
        return true;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
