/*
 * Holds the key columns of a pricing bill and the aliases those columns take in the pricing
 * dataset, so that later steps can select rows and match them back. getIDFIELDS and
 * getLEFTIDFIELDS build parallel lists. The head id always comes first, and the entry id and seq
 * are appended only when entryCount is positive and an entry id field has been set. An alias left
 * null falls back to a name derived from its field through toAlias. The setters fill the entry
 * fields, so call them before reading either key list.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 取价（限价）单据的主键信息：单据主键、价格所在分录的主键与序号字段，以及它们在取价数据集中的别名。
 * 取价数据集的最后几列依次为 IDFIELDS（id[, 分录.id, 分录.seq]），别名为 LEFTIDFIELDS（LEFT_ID[, 分录主键别名, 分录序号别名]）。
 */
public class PriceEntityKeyInfo {

    /**
     * 单据主键在取价数据集中的别名
     */
    public static final String LEFT_ID = "left_id";

    /**
     * LEFT_ID uses the same prefix, so head and entry aliases follow one naming scheme.
     */
    private static final String ALIAS_PREFIX = "left_";

    /**
     * 单据主键字段
     */
    private static final String HEAD_ID_FIELD = "id";

    /**
     * 取价单据标识
     */
    private final String entityType;

    /**
     * 单据编号字段（单据为 billno，基础资料为 number；无物理字段时为空）
     */
    private String BILLNO;

    /**
     * 价格所在分录的主键字段，如 billentry.id
     */
    private String BILLENTRY_ID;

    /**
     * 价格所在分录的序号字段，如 billentry.seq
     */
    private String BILLENTRY_SEQ;

    /**
     * 分录主键在取价数据集中的别名
     */
    private String LEFT_BILLENTRY_ID;

    /**
     * 分录序号在取价数据集中的别名
     */
    private String LEFT_SEQ;

    /**
     * 取价维度涉及的分录个数
     */
    private int entryCount = 0;

    /**
     * 价格所在分录标识
     */
    private String entryName;

    /**
     * 取价结果是否有表头字段
     */
    private boolean headPriceField;

    /**
     * 取价单据是否有物理表
     */
    private boolean hasTable = true;

    public PriceEntityKeyInfo(String entityType) {
        this.entityType = entityType;
    }

    public String getEntityType() {
        return entityType;
    }

    /**
     * 是否按分录取价
     */
    private boolean hasEntry() {
        // Both conditions must hold. With entryCount 2 and BILLENTRY_ID "billentry.id" the keys
        // include the entry. With entryCount 0, or with no entry id field set, only the head id is
        // used.
        return entryCount > 0 && BILLENTRY_ID != null;
    }

    /**
     * 主键字段：id[, 分录.id, 分录.seq]
     */
    public List<String> getIDFIELDS() {
        // Callers pair this list with getLEFTIDFIELDS by index, so the order id, entry id, seq
        // must match that method. Capacity 3 is the largest list built.
        List<String> fields = new ArrayList<>(3);
        fields.add(HEAD_ID_FIELD);
        if (hasEntry()) {
            fields.add(BILLENTRY_ID);
            fields.add(BILLENTRY_SEQ);
        }
        return fields;
    }

    /**
     * 主键字段在取价数据集中的别名，与 getIDFIELDS 一一对应
     */
    public List<String> getLEFTIDFIELDS() {
        List<String> fields = new ArrayList<>(3);
        fields.add(LEFT_ID);
        if (hasEntry()) {
            // An alias set explicitly takes precedence. Otherwise the alias is derived from the
            // field, for example "billentry.id" gives "left_billentry_id".
            fields.add(LEFT_BILLENTRY_ID == null ? getEntryIDAlias() : LEFT_BILLENTRY_ID);
            fields.add(LEFT_SEQ == null ? getEntrySeqAlias() : LEFT_SEQ);
        }
        return fields;
    }

    public String getHeadIDField() {
        return HEAD_ID_FIELD;
    }

    /**
     * 分录主键、序号字段；不按分录取价时为空列表
     */
    public List<String> getEntryIDField() {
        List<String> fields = new ArrayList<>(2);
        // Unlike getIDFIELDS, this ignores entryCount and checks each field on its own, so it
        // returns a single element when only one of the two fields is set.
        if (BILLENTRY_ID != null) {
            fields.add(BILLENTRY_ID);
        }
        if (BILLENTRY_SEQ != null) {
            fields.add(BILLENTRY_SEQ);
        }
        return fields;
    }

    /**
     * 分录主键字段的别名，如 billentry.id -> left_billentry_id
     */
    public String getEntryIDAlias() {
        return toAlias(BILLENTRY_ID);
    }

    /**
     * 分录序号字段的别名，如 billentry.seq -> left_billentry_seq
     */
    public String getEntrySeqAlias() {
        return toAlias(BILLENTRY_SEQ);
    }

    private static String toAlias(String field) {
        // Null stays null instead of becoming "left_null". Every dot is replaced, so "a.b.c"
        // becomes "left_a_b_c".
        return field == null ? null : ALIAS_PREFIX + field.replace('.', '_');
    }

    public String getBILLNO() {
        return BILLNO;
    }

    public void setBILLNO(String BILLNO) {
        this.BILLNO = BILLNO;
    }

    public String getBILLENTRY_ID() {
        return BILLENTRY_ID;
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

    public String getLEFT_BILLENTRY_ID() {
        return LEFT_BILLENTRY_ID;
    }

    public void setLEFT_BILLENTRY_ID(String LEFT_BILLENTRY_ID) {
        this.LEFT_BILLENTRY_ID = LEFT_BILLENTRY_ID;
    }

    public String getLEFT_SEQ() {
        return LEFT_SEQ;
    }

    public void setLEFT_SEQ(String LEFT_SEQ) {
        this.LEFT_SEQ = LEFT_SEQ;
    }

    public int getEntryCount() {
        return entryCount;
    }

    public void setEntryCount(int entryCount) {
        this.entryCount = entryCount;
    }

    public String getEntryName() {
        return entryName;
    }

    public void setEntryName(String entryName) {
        this.entryName = entryName;
    }

    public boolean isHeadPriceField() {
        return headPriceField;
    }

    public void setHeadPriceField(boolean headPriceField) {
        this.headPriceField = headPriceField;
    }

    public boolean isHasTable() {
        return hasTable;
    }

    public void setHasTable(boolean hasTable) {
        this.hasTable = hasTable;
    }
}
