/*
 * Carries one price formula between the formula dialog and the calculation strategy, with type
 * recording how the dialog was closed. Both LocaleString fields start as empty instances, and
 * their setters replace null with a new empty one, so getDescription and getLocaleExprTran do not
 * return null. The expression and type fields have no such default. getPriceFormulaExpressionInfo
 * returns an instance with only type set.
 */
package kd.mpscmm.msbd.pricemodel.business.pojo;

import kd.bos.dataentity.entity.LocaleString;

/**
 * 价格公式对象：公式编辑对话框（msbd_formuladefine）与计算策略之间以 JSON 传递。
 * <p>
 * 字段布局与平台条件公式一致：expression（表达式）、localeExprTran（表达式翻译）、description（描述），
 * 另加 type 记录对话框的关闭方式（btnok / btncancel）。
 */
public class PriceFormulaExprInfo {

    /**
     * 对话框关闭方式（btnok：确定）
     */
    private String type;

    /**
     * 公式表达式
     */
    private String expression;

    /**
     * 公式描述
     */
    private LocaleString description = new LocaleString();

    /**
     * 公式表达式翻译（变量替换为字段名称）
     */
    private LocaleString localeExprTran = new LocaleString();

    public PriceFormulaExprInfo() {
    }

    /**
     * 创建空公式对象
     */
    public static PriceFormulaExprInfo getInstance() {
        return new PriceFormulaExprInfo();
    }

    /**
     * 创建指定关闭方式的公式对象
     *
     * @param type 关闭方式
     */
    public static PriceFormulaExprInfo getPriceFormulaExpressionInfo(String type) {
        PriceFormulaExprInfo info = new PriceFormulaExprInfo();
        info.setType(type);
        return info;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public LocaleString getDescription() {
        return description;
    }

    public void setDescription(LocaleString description) {
        // Replacing null with an empty LocaleString lets readers use the value without a null
        // check.
        this.description = description == null ? new LocaleString() : description;
    }

    public LocaleString getLocaleExprTran() {
        return localeExprTran;
    }

    public void setLocaleExprTran(LocaleString localeExprTran) {
        this.localeExprTran = localeExprTran == null ? new LocaleString() : localeExprTran;
    }
}
