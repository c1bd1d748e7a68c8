/*
 * Applies a quote scheme's non-equality conditions to the current result set. Matched rows are
 * those whose feature field is not null and that pass every condition. The full set is then
 * left-joined to the matched rows on key fields, extended feature and feature value. Joined rows
 * with a null termination field are reshaped to the matched rows' columns and unioned back as the
 * result. When the scheme has only equality operators, the result set is left unchanged.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.StringType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 *
 * 选配过滤步骤.
 *
 */
public class QuoteConfigureFilterStep extends QuoteStep {

  private static final Log logger = LogFactory.getLog(QuoteConfigureFilterStep.class);

  @Override
  public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
    // 过滤条件
    List<String> conditions = new ArrayList<>();
    // 运算符有几个，条件就写几个
    for (int i = 0; i < quoteSchemeInfo.getOperators().size(); i++) {
      String operator = quoteSchemeInfo.getOperators().get(i);
      // Each other operator at index i builds "sourceAlias op quoteAlias" from the alias lists at
      // the same index.
      if (!OperatorEnum.EQUALS.getValue().equals(operator)) {// 运算符为=的条件不在此处过滤
        conditions.add(new StringBuffer(quoteSchemeInfo.getQuoteSourceAlias().get(i)).append(" ")
            .append(OperatorEnum.getProptery(operator)).append(quoteSchemeInfo.getQuoteAlias().get(i)).toString());
      }
    }
    if (conditions.size() > 0) {
      // 行字段
      String featureValueFiled = quoteSchemeInfo.getConfigureSourceAlias().get(0);
      // 优先取字符串类型的配置来源字段作为命中判断字段
      RowMeta sourceRowMeta = quotePolicyParam.getQuoteSourceDataSet().getRowMeta();
      // The loop does not stop at a match, so the last string-typed configure source alias wins;
      // if none is a string, the first alias stays.
      for (int i = 0; i < quoteSchemeInfo.getConfigureSourceAlias().size(); i++) {
        String ConfigureSourceAlias = quoteSchemeInfo.getConfigureSourceAlias().get(i);
        int index = sourceRowMeta.getFieldIndex(ConfigureSourceAlias);
        DataType configureDataType = sourceRowMeta.getDataType(index);
        if (configureDataType instanceof StringType) {
          featureValueFiled = ConfigureSourceAlias;
        }
      }

      // 内连接（选中）
      DataSet result = quotePolicyParam.getResultSet();
      String innerFilter = new StringBuilder(featureValueFiled).append(" is not null").toString();// 配置字段非空视为命中
      // A copy is filtered so result can still be joined below.
      DataSet resultInnerSet = result.copy().filter(innerFilter);
      String conditionStr = String.join(" AND ", conditions);// 兼容其他条件
      resultInnerSet = resultInnerSet.filter(conditionStr);

      // 左连接（未选中）
      JoinDataSet suplusDataSet = result.join(resultInnerSet.copy(), JoinType.LEFT);
      for (String key : quotePolicyParam.getQccInfo().getLEFTIDFIELDS()) {
        suplusDataSet.on(key, key);// on是作为字段的条件，而不是过滤条件
      }
      // 拓展特征与特征值一并作为关联条件
      suplusDataSet.on("featureexpand", "featureexpand");
      suplusDataSet.on("featurevalue", "featurevalue");
      String[] leftSelectors = result.getRowMeta().getFieldNames();
      List<String> leftSelectorStrings = new ArrayList<>(leftSelectors.length - 1);
      for (String leftSelect : leftSelectors) {
        // Source result columns come from the right side instead, so the left ones are dropped.
        if (!quoteSchemeInfo.getQuoteSourceResultAlias().contains(leftSelect)) {// 筛掉基准值
          leftSelectorStrings.add(leftSelect);
        }
      }
      String noResultFilter = new StringBuilder(quoteSchemeInfo.getTerminationSignInit()).append(" is null").toString();// 保留未命中及基准值未取到的行
      DataSet suplusArrangeDataSet = suplusDataSet
          .select(leftSelectorStrings.toArray(new String[] {}), quoteSchemeInfo.getQuoteSourceResultAlias()
              .toArray(new String[] {}))
          .finish();// selelct后须finish
      // Keeps only rows whose termination field is null after the join.
      suplusArrangeDataSet = suplusArrangeDataSet.filter(noResultFilter);
      suplusArrangeDataSet = suplusArrangeDataSet.select(resultInnerSet.getRowMeta().getFieldNames());// 二DataSet字段集合大小、名称、顺序相同才可进行后续合并

      quotePolicyParam.setResultSet(resultInnerSet.union(suplusArrangeDataSet));
    }
  }
}
