/*
 * Holds the entity id, a display view id and the field keys of price dimension members, plus two
 * shared field lists.
 */
package kd.mpscmm.msbd.pricemodel.common.consts.basedata;

import java.util.Arrays;
import java.util.List;

/**
 * 价格引擎-价格维度成员字段常量类
 * 
 *
 */
public class PriceDimensionMemberConst {
    public static final String DT = "msbd_pricedimmem";

    // 单据头实体字段
    public static final String ID = "id";
    public static final String SIGN = "sign";
    /**
     * The key is 'seqx', not 'seq' as in PriceDimensionConst.SEQ.
     */
    public static final String SEQ = "seqx"; // 顺序
    public static final String SIGNNAME = "signname"; // 价格维度
    public static final String DESCRIPTION = "description"; // 说明
    public static final String ISPRESET = "ispreset"; // 是否系统预置
    public static final String MODIFYTIME = "modifytime";

    public static final String DISPLAY_VIEW = "msbd_pricedimmemdisplay";
    
    // 单据体实体字段
    public static final String ENTRYENTITY = "entryentity";

    /**
     * These static fixed-size lists are shared by every caller. ALL_FIELDS adds only MODIFYTIME,
     * and neither list includes SEQ.
     */
    public static final List<String> FIELDS = Arrays.asList(ID, SIGN, SIGNNAME, DESCRIPTION, ISPRESET);
    public static final List<String> ALL_FIELDS = Arrays.asList(ID, SIGN, SIGNNAME, DESCRIPTION, ISPRESET, MODIFYTIME);

}
