package kd.mpscmm.msbd.pricemodel.common.consts;

/**
 * 价格模型数据集别名前缀。
 * <p>
 * 取价单据（左）、价格来源（右）字段的别名为前缀 + 字段路径（"." 替换为 "__"），
 * 前缀以 "__" 结尾，使别名按 "__" 拆分后最后一段即为字段标识。
 */
public class PriceConst {

    /**
     * 取价单据（左表）字段别名前缀
     */
    public static final String LEFT = "L__";

    /**
     * 价格来源（右表）字段别名前缀
     */
    public static final String RIGHT = "R__";

    /**
     * 取价过程中临时结果字段别名前缀
     */
    public static final String RESULT = "RES__";

    private PriceConst() {
    }
}
