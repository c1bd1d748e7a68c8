/*
 * Holds the bill number field, entry id and seq fields, entry count and entry name of a price
 * source bill, all filled through setters. Unlike PriceEntityKeyInfo it has no alias logic. It has
 * no getter for the entry id or the entry name, so those two values can be written here but not
 * read back. entryCount starts at 0.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

/**
 * 价格来源（取价来源单据、控制来源单据）的主键信息：单据编号字段、分录主键与序号字段
 */
public class PriceSourceKeyInfo {

    /**
     * 单据编号字段（单据为 billno，基础资料为 number；无物理字段时为空）
     */
    private String BILLNO;

    /**
     * 价格所在分录的主键字段，如 entryentity.id
     */
    private String BILLENTRY_ID;

    /**
     * 价格所在分录的序号字段，如 entryentity.seq
     */
    private String BILLENTRY_SEQ;

    /**
     * 价格字段涉及的分录个数
     */
    private int entryCount = 0;

    /**
     * 价格所在分录标识
     */
    private String entryName;

    public PriceSourceKeyInfo() {
    }

    public String getBILLNO() {
        return BILLNO;
    }

    public void setBILLNO(String BILLNO) {
        this.BILLNO = BILLNO;
    }

    public void setBILLENTRY_ID(String BILLENTRY_ID) {
        this.BILLENTRY_ID = BILLENTRY_ID;
    }

    public String getBILLENTRY_SEQ() {
        return BILLENTRY_SEQ;
    }

    public void setBILLENTRY_SEQ(String BILLENTRY_SEQ) {
        this.BILLENTRY_SEQ = BILLENTRY_SEQ;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }
}
