/*
 * Header field keys of the price control scheme, plus the selector list used to query them.
 */
package kd.mpscmm.msbd.pricemodel.common.consts;

import java.util.Arrays;
import java.util.List;

/**
 * 限价方案（msbd_pricecontrolscheme）表头
 */
public class PriceControlSchemeConst {

    public static final String ID = "id"; // 主键
    public static final String NUMBER = "number"; // 编码
    public static final String NAME = "name"; // 名称
    public static final String CREATEORG = "createorg"; // 创建组织
    public static final String CONTROLENTITY = "controlentity"; // 限价单据
    public static final String CONTROLSOURCE = "controlsource"; // 控制来源单据
    public static final String STATUS = "status"; // 数据状态
    public static final String ENABLE = "enable"; // 使用状态
    public static final String ISPRESET = "ispreset"; // 是否预置

    /**
     * Selects seven header fields. STATUS and ENABLE are not in the list, so a query built from it
     * does not load them. The list is fixed-size.
     */
    public static List<String> getSelectorList() {
        List<String> selectors = Arrays.asList(ID, NUMBER, NAME, CREATEORG, CONTROLENTITY, CONTROLSOURCE, ISPRESET);
        return selectors;
    }
}
