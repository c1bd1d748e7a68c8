/*
 * Merges the configured-feature price rows of one quote scheme into one row per source key. excute
 * splits the current result set on the first configure field. Rows where that field is 0, or that
 * have no extended feature, get zero results. Rows with an extended feature are ordered, cut to
 * the top row of each feature group by getTopRows, optionally recorded in the scheme group, and
 * then summed per key by sum. The parts are unioned, renamed to the target result fields by
 * buildResult, passed to the log proxy, and stored back as the policy's result set.
 */
package kd.mpscmm.msbd.pricemodel.business.service.quote.step;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import kd.bos.algo.CustomAggFunction;
import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuotePolicyParam;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.FeatureValueInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.calc.QuoteSchemeGroupInfo;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteInnerLogProxy;
import kd.mpscmm.msbd.pricemodel.business.service.quote.log.QuoteLogProxy;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogClassEnum;

/**
 * 配置取价取值的汇总计算
 *
 */
public class QuoteConfigureCollectStep extends QuoteStep {

  /**
   * Sentinel for a sum that met a null or an already flagged value; sum carries it through each
   * addition and turns it into null in its result.
   */
  private static BigDecimal DEFAULTVALUE = BigDecimal.valueOf(-999999);
  private static final Log log = LogFactory.getLog(QuoteConfigureCollectStep.class);

  /**
   * 配置取价
   *
   */
  @Override
  public void excute(QuotePolicyParam quotePolicyParam, QuoteSchemeInfo quoteSchemeInfo, QuoteLogProxy logProxy) {
    // Without a scheme group every configured value counts as required, so getTopRows keeps nulls
    // as they are; an optional group makes it put in defaults instead.
    boolean isMust = true;
    // 获取方案组信息
    QuoteSchemeGroupInfo schemeGroupInfo = null;
    if (quotePolicyParam.getOtherParam().get("SCHEMEGROUP") != null) {
      schemeGroupInfo =  (QuoteSchemeGroupInfo)quotePolicyParam.getOtherParam().get("SCHEMEGROUP");
    }
    // 存在方案组时，按方案组是否必配决定取值方式
    if (schemeGroupInfo != null) {
      isMust = schemeGroupInfo.isRequire();
    }
    DataSet result = quotePolicyParam.getResultSet();
    // Only the first configure alias drives the three splits below.
    String configureField = quoteSchemeInfo.getConfigureAlias().get(0);
    // 物料映射字段 = '0'(配置物料为空) 相当于是当前方案字段不需要配置， 此处数据为后期汇总做准备， quoteresult基准值默认为0
    String filterConfigure = new StringBuffer(configureField).append("=0").toString();
    //自由配置无值 (结果字段都生成默认值0)
    DataSet dataSet_xr = result.copy().where(filterConfigure);
    List<String> baseSelector = new ArrayList<>(quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() + 1);
    quotePolicyParam.getQccInfo().getLEFTIDFIELDS().forEach(f -> baseSelector.add(f));
    // 特征值字段
    baseSelector.add("featurevalue");
    // Each source result column becomes a BigDecimal zero, giving the column order key fields,
    // featurevalue, result aliases, which must match the summed rows for the later union.
    List<String> selector = new ArrayList<>(
        quotePolicyParam.getQccInfo().getLEFTIDFIELDS().size() + quoteSchemeInfo.getQuoteSourceResultAlias().size()
            + 1);
    selector.addAll(baseSelector);
    quoteSchemeInfo.getQuoteSourceResultAlias()
        .forEach(f -> selector.add(new StringBuffer("Cast(0 as BigDecimal) as ").append(f).toString()));
    dataSet_xr = dataSet_xr.select(selector.toArray(new String[selector.size()]));
    //自由配置有值，拓展特征为空
    String filterFeature = new StringBuffer(configureField).append(" != 0").append(" AND ")
        .append("featureexpand").append(" ").append("is null").toString();
    // Configured rows with no extended feature also contribute zero results rather than their own
    // values.
    DataSet dataSet_xf = result.copy().where(filterFeature);
    dataSet_xf = dataSet_xf.select(selector.toArray(new String[selector.size()]));
    DataSet allDataSet = dataSet_xr.union(dataSet_xf);
    //自由配置有值，拓展特征有值。 每组每个结果类型取排序最高的
    String filterFeatureV = new StringBuffer(configureField).append(" != 0").append(" AND ")
        .append("featureexpand").append(" ").append("is not null").toString();
    DataSet dataSet_xfv = result.where(filterFeatureV);
    result = dataSet_xfv;
    List<String> sorter = new ArrayList<>();
    // Each sort sign is paired with the order at the same index; for example, sign s with order
    // desc gives the term "s desc".
    if (quoteSchemeInfo.getSortSignAlias().size() > 0) {
      for (int i = 0; i < quoteSchemeInfo.getSortSignAlias().size(); i++) {
        String sign = quoteSchemeInfo.getSortSignAlias().get(i);
        sorter.add(new StringBuffer(sign).append(" ").append(quoteSchemeInfo.getSortOrders().get(i)).toString());
      }
    }
    // With no sort signs there is no top-row reduction: every extended-feature row goes straight
    // to the sum, and nothing is recorded in the scheme group.
    if (sorter.size() > 0) {
      List<String> grouper = new ArrayList<>();
      grouper.addAll(quotePolicyParam.getQccInfo().getLEFTIDFIELDS());
      grouper.add(quoteSchemeInfo.getConfigureAlias().get(0));
      grouper.add("featureexpand");
      grouper.add("featurevalue");
      List<String> newSorter = new ArrayList<>();
      newSorter.addAll(grouper);
      newSorter.addAll(sorter);
      // Ordering by the group fields first keeps each group's rows together, and the trailing sort
      // terms decide which row comes first, which getTopRows depends on.
      dataSet_xfv = dataSet_xfv.orderBy(newSorter.toArray(new String[] {}));

      // 每组取排序后的第一行
      result = getTopRows(quoteSchemeInfo, grouper, dataSet_xfv, isMust);

      // 记录方案组的特征值价格明细
      if (null != schemeGroupInfo) {
        log.info(new StringBuffer("方案组").append(schemeGroupInfo.getNumber()).append("记录特征值价格明细信息").toString());
        // Iterates a copy so result can still be used for the sum below; the try closes the copy.
        try (DataSet featureResult = result.copy()) {
          for (Row featureRow : featureResult) {
            String mainKey = PriceHelper.generateRowKey(quotePolicyParam.getQccInfo(), featureRow);
            Optional<Object> t = Optional.ofNullable(featureRow.get("featurevalue"));
            String featureValue = null;
            if (t.isPresent()) {
              featureValue = t.get().toString();
              log.info(new StringBuilder("记录该行特征值=").append(featureValue).toString());
            } else {
              log.info("记录该行特征值为空");
            }

            String terminationSignX = quoteSchemeInfo.getTerminationSignInit();
            Optional<Object> t1 = Optional.ofNullable(featureRow.get(terminationSignX));
            String quoteSrcbill = featureRow.getString("quotesrcbill");
            String quoteSrcNo = featureRow.getString("quotesrcno");
            String quoteSrcSeq = featureRow.getString("quotesrcseq");
            // When the termination field is null, the recorded price is null rather than a
            // default.
            if (t1.isPresent()) {
              FeatureValueInfo featureValueInfo = new FeatureValueInfo(featureValue,
                  (BigDecimal) featureRow.get(terminationSignX));

              featureValueInfo.initLogInfo(quoteSrcbill, quoteSrcNo, quoteSrcSeq, quoteSchemeInfo.getTerminationSignX());

              schemeGroupInfo.updateFeatureResult(featureValueInfo, mainKey);
            } else {
              FeatureValueInfo featureValueInfo = new FeatureValueInfo(featureValue, null);

              featureValueInfo.initLogInfo(quoteSrcbill, quoteSrcNo, quoteSrcSeq, quoteSchemeInfo.getTerminationSignX());
              schemeGroupInfo.updateFeatureResult(featureValueInfo, mainKey);
            }
          }
        }
      }
    }

    //组内汇总
    result = sum(quoteSchemeInfo, quotePolicyParam.getQccInfo().getLEFTIDFIELDS(), result);
    //合并自由取价
    result = result.union(allDataSet);
    //字段重命名
    result = buildResult(baseSelector, quoteSchemeInfo, result, logProxy);
    //仅记录成功数据作为取价日志
    String terminateField = PriceHelper.getLeftName(quoteSchemeInfo.getTerminationSignX());
    // Rows whose renamed termination field is null count as unpriced and are left out of the log.
    String filterStr_r = new StringBuffer(terminateField).append(" ").append("is not null")
        .toString();
    //取价日志便于展现推算值来源
    String priceSourceMessage = ResManager.loadKDString("选配合计", "QuoteConfigureCollectStep_0",
        "mpscmm-msbd-pricemodel");
    // With the inner log proxy, unpriced rows stay in the result and only the logged copy is
    // filtered; otherwise the result itself loses them before logging.
    if (logProxy instanceof QuoteInnerLogProxy) {
      try (DataSet logDataSet = result.copy()) {
        DataSet logDataSetX = logDataSet.where(filterStr_r);
        logDataSetX = QuoteLogHelper.completePriceSourceField(quoteSchemeInfo.getQuoteSrcType(), logDataSetX,
            priceSourceMessage);
        logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), logDataSetX, false, LogClassEnum.QUOTESCHEME);
        logProxy.addShootSourceCache(logDataSetX);
        logProxy.shootPriceCache(logDataSetX, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(),
            LogClassEnum.QUOTESCHEME);
      }
    } else {
      result = result.where(filterStr_r);
      try (DataSet logDataSet = result.copy();) {
        DataSet logDataSetX = QuoteLogHelper.completePriceSourceField(quoteSchemeInfo.getQuoteSrcType(), logDataSet,
            priceSourceMessage);
        logProxy.addMatchAllPriceCache(quoteSchemeInfo.getId(), logDataSetX, false, LogClassEnum.QUOTESCHEME);
        logProxy.addShootSourceCache(logDataSetX);
        logProxy.shootPriceCache(logDataSetX, quoteSchemeInfo.getId(), quotePolicyParam.getQccInfo(),
            LogClassEnum.QUOTESCHEME);
      }
    }

    quotePolicyParam.setResultSet(result);
  }

  /**
   * 来源参数与目标结果重命名， 便于后续分录.
   * 
   * @param baseSelector
   * @param quoteSchemeInfo
   * @param result
   * @param logProxy
   * @return
   */
  private DataSet buildResult(List<String> baseSelector, QuoteSchemeInfo quoteSchemeInfo, DataSet result, QuoteLogProxy logProxy) {
    List<String> selector = new ArrayList<>(baseSelector.size() + quoteSchemeInfo.getQuoteSourceResultAlias().size());
    selector.addAll(baseSelector);
    // 处理多个实体字段映射到相同的结果字段的问题
    List<String> dulplicateResultFields = new ArrayList<>(16);
    // Source and result alias lists are paired by position, so the check walks the source list's
    // size; a result field mapped twice is rejected.
    for (int i = 0; i < quoteSchemeInfo.getQuoteSourceResultAlias().size(); i++) {
      if (dulplicateResultFields.contains(quoteSchemeInfo.getQuoteResultsAlias().get(i))) {
        String message = ResManager.loadKDString("取价方案“%s”的取价结果映射分录中存在重复配置的取价字段。", "QuoteCollectStep_1", "mpscmm-msbd-pricemodel");
        message = String.format(message, quoteSchemeInfo.getName());
        // result is closed before the exception, and a failing close still raises the same
        // message.
        try {
          if (result != null) {
            result.close();
          }
        } catch (Throwable t) {
          throw new KDBizException(message );
        }
        throw new KDBizException(message );
      }
      dulplicateResultFields.add(quoteSchemeInfo.getQuoteResultsAlias().get(i));
    }
    // Each term is "source target", which renames the column; for example, source alias p paired
    // with result alias q becomes "p q".
    for (int i = 0; i < quoteSchemeInfo.getQuoteSourceResultAlias().size(); i++) {
      selector.add(new StringBuffer(quoteSchemeInfo.getQuoteSourceResultAlias().get(i)).append(" ")
          .append(new StringBuffer(quoteSchemeInfo.getQuoteResultsAlias().get(i))).toString());
    }
    result = result.select(selector.toArray(new String[selector.size()]));
    return result;
  }

  /**
   * 获取该组中排序最优行返回
   * 
   * @param quoteSchemeInfo
   * @param grouper
   * @param result
   * @param isMust
   * @return
   */
  private DataSet getTopRows(QuoteSchemeInfo quoteSchemeInfo, List<String> grouper, DataSet result, boolean isMust) {
    // For each result alias and each quote log search field, the group keeps the value from its
    // first row, which is the top row only because the caller sorted the input.
    GroupbyDataSet groupby = result.groupBy(grouper.toArray(new String[grouper.size()]));
    List<String> keepFields = new ArrayList<>(quoteSchemeInfo.getQuoteSourceResultAlias().size() + 3);
    keepFields.addAll(quoteSchemeInfo.getQuoteSourceResultAlias());
    keepFields.addAll(Arrays.asList(QuoteLogConst.getQuotelogSearchfields()));
    for (int i = 0; i < keepFields.size(); i++) {
      String fieldKey = keepFields.get(i);
      groupby.agg(new CustomAggFunction<Object>("getTopRec", result.getRowMeta().getField(fieldKey).getDataType()) {
        @Override
        public Object newAggValue() {
          // The accumulator is {taken flag, value}; the flag makes every later row of the group
          // ignored, even when the first value was null.
          return new Object[] {Boolean.FALSE, null};
        }

        @Override
        public Object addValue(Object o, Object o2) {
          Object[] acc = (Object[]) o;
          if (Boolean.FALSE.equals(acc[0])) {
            acc[0] = Boolean.TRUE;
            // 按排序顺序只保留组内第一条数据；非必配时空值取默认值
            if (isMust) {
              acc[1] = o2;
            } else {
              // For optional groups a null is replaced by DataSetHelper's default for this
              // function's result type.
              acc[1] = DataSetHelper.defaultValue4Null(o2, getResultDataType());
            }
          }
          return acc;
        }

        @Override
        public Object combineAggValue(Object o, Object t1) {
          // Merging partial results keeps the left one.
          return o;
        }

        @Override
        public Object getResult(Object o) {
          return ((Object[]) o)[1];
        }
      }, fieldKey, fieldKey);
    }
    result = groupby.finish();
    return result;
  }

  /**
   * 求和
   * 对相同维度下的计算结果字段求和
   *
   * @param quoteSchemeInfo 取价方案
   * @param grouper 分组字段有序列表
   * @param result
   * @return
   */
  private DataSet sum(QuoteSchemeInfo quoteSchemeInfo, List<String> grouper, DataSet result) {
    GroupbyDataSet groupby = result.groupBy(grouper.toArray(new String[grouper.size()]));
    // featurevalue is aggregated as text, not as a number.
    groupby.agg(new CustomAggFunction<Object>("sum", result.getRowMeta().getField("featurevalue").getDataType()) {
      @Override
      public Object newAggValue() {
        return "";
      }

      @Override
      public Object addValue(Object o, Object o2) {
        // 遇空处理
        Optional<Object> a = Optional.ofNullable(o);
        o = a.orElse("");
        Optional<Object> b = Optional.ofNullable(o2);
        o2 = b.orElse("");

        // 首个特征值前以空格开头
        if ("".equals(o)) {
          // Nulls become empty text first; for example, values A, null, B give " A", then " A,",
          // then " A,,B".
          return new StringBuffer(o.toString()).append(" ").append(o2).toString();
        }
        // 后续特征值之间用逗号隔开显示
        return new StringBuffer(o.toString()).append(",").append(o2).toString();
      }

      @Override
      public Object combineAggValue(Object o, Object t1) {
        return o;
      }

      @Override
      public Object getResult(Object o) {
        return o;
      }
    }, "featurevalue", "featurevalue");
    for (int i = 0; i < quoteSchemeInfo.getQuoteSourceResultAlias().size(); i++) {
      String fieldKey = quoteSchemeInfo.getQuoteSourceResultAlias().get(i);
      groupby.agg(new CustomAggFunction<Object>("sum", result.getRowMeta().getField(fieldKey).getDataType()) {

        @Override
        public Object newAggValue() {
          // Starts from zero; for example, 10 and 5 give 15, while 10 and null give the sentinel.
          return BigDecimal.ZERO;
        }

        @Override
        public Object addValue(Object o, Object o2) {
          // 遇空处理
          if (o != null && o2 != null) {
            // Once either side is the sentinel, the group stays flagged for the rest of its rows.
            if ((0 == DEFAULTVALUE.compareTo((BigDecimal)o)) || (0 == DEFAULTVALUE.compareTo((BigDecimal)o2))) {
              // 一个异常算整体异常
              return DEFAULTVALUE;
            }
            return ((BigDecimal)o).add((BigDecimal)o2);
          } else {
            return DEFAULTVALUE;
          }
        }

        @Override
        public Object combineAggValue(Object o, Object t1) {
          return o;
        }

        @Override
        public Object getResult(Object o) {
          // 异常值转NULL
          if (0 == DEFAULTVALUE.compareTo((BigDecimal)o)) {
            return null;
          }
          return o;
        }
      }, fieldKey, fieldKey);
    }

    result = groupby.finish();
    return result;
  }
}
