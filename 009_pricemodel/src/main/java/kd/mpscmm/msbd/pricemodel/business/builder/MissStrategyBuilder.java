/*
 * Configures the calculation-strategy log for a strategy whose precondition failed. Because
 * getCancel returns true, build stops after the heading, the precondition and a false precondition
 * result. Neither the analysis hint nor the termination text is used.
 */
package kd.mpscmm.msbd.pricemodel.business.builder;

/**
 * <p>描述：取不到价-计算策略的空日志构建器</p><br/>
 *
 * 1.模板
 * ```
 * {rowIndex:"lineNum"}{schemeName}
 * 前置条件：
 * {preConRestTemp}
 * ```
 * 2.模板参数
 * | 名称 | 描述 |
 * | ----| ---- |
 * | {rowIndex} | 第x行计算策略：|
 * | {preConRestTemp} | 第x行计算策略前置条件结果：false |
 *
 */
public class MissStrategyBuilder extends QuoteCalLogBuilder {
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
    @Override
    boolean getAnalysisCalcStrategy() {
        return false;
    }

    public MissStrategyBuilder(String sceneType) {
        super(sceneType);
    }
}
