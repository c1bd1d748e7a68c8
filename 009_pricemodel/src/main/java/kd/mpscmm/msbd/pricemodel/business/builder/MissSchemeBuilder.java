/*
 * Configures the quote-scheme log for a scheme whose precondition failed. Because getCancel
 * returns true, build writes only the heading, the precondition and a result of false. The
 * termination and multi-value hooks are never reached for this builder.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

/**
 * <p>描述：取不到价-方案的空日志构建器</p><br/>
 * 1.模板
 * ```
 * {rowIndex:"lineNum"}{lv4:"schemeName"}
 * 前置条件：
 * {preConRestTemp}
 * ```
 *
 * 2.模板参数
 * | 名称 | 描述 |
 * | ----| ---- |
 * | {rowIndex} | 第x行取价方案：|
 * | {lv4:"schemeName"} | xx方案|
 * | {preConRestTemp} |第x行取价方案前置条件结果：false|
 *
 */
public class MissSchemeBuilder extends QuoteLogBuilder {

    @Override
    protected boolean getCancel() {
        return true;
    }

    @Override
    boolean getPreConditonResult() {
        return false;
    }

    @Override
    String getTerminationResult(String terminationSignName) {
        return "";
    }
    public MissSchemeBuilder(String sceneType) {
        super(sceneType);
    }

    //取价多值判断结果，此处为空
    @Override
    String multiValueResult() {
        StringBuilder result = new StringBuilder();
        return result.toString();
    }
}
