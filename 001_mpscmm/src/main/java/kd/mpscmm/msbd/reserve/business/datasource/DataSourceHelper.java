/*
 * Fetches the candidate supply data for one reservation rule and request entry. The rule's
 * supsrcobj picks the data source, the context supplies its column map, RuleParser turns the rule
 * into a filter over balance columns, and the chosen DataReader runs the query.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.RuleParser;

public class DataSourceHelper {

	private static final Log logger = LogFactory.getLog(DataSourceHelper.class);

	public static DataSet getUsableDataByRule(ReserveContext context, DynamicObject rule,
			DynamicObject requestEntry) {
		// 获取数据源的【源头单据】的Id（即本轮最原始的数据的来源）
		DynamicObject supSrcObj = rule.getDynamicObject("supsrcobj");
		// A rule without supsrcobj reads the inventory real-balance table.
		String supBillFormId = supSrcObj == null ? "im_inv_realbalance" : (String) supSrcObj.getPkValue();

		DataSet totalData = null;
		// 数据拉取
		try (TraceSpan batchSpan = Tracer.create("DataSourceHelper", "getUsableDataByRule")) {
			logger.info("读取数据， entryId：" + context.getEntryId(requestEntry));

			// 创建数据拉取的对象，从不同数据源取数据时需创建不同的对象
			DataReader dataReader = DataReaderFactory.getDataReader();
			logger.info("从datasource： 【" + supBillFormId + "】，读取数据.");

			// 构建QFilter来限定数据范围
			ColsMap cols = context.getSupColsMap(supBillFormId);
			// The scheme filter from the context is ANDed with the rule filter, so a row must
			// satisfy both.
			QFilter filter = RuleParser
					.toQFilter(rule, cols.getBalColMap(), context.getRequestBill(), requestEntry)
					.and(context.getSchemeFilter());
			logger.info("过滤数据的Filter为： " + filter);

			// 读取数据
			totalData = dataReader.readData(supBillFormId, filter, cols,rule.getBoolean("ispredict"));

		}
		return totalData;
	}

	/**
	 * 获取规则对应的可用数据，并附加额外的过滤条件
	 *
	 * @param context
	 *            上下文
	 * @param rule
	 *            规则
	 * @param requestEntry
	 *            预留单分录
	 * @param additionalFilter
	 *            额外的过滤条件，为空时不限定
	 * @return
	 */
	public static DataSet getUsableDataByRule(ReserveContext context, DynamicObject rule,
			DynamicObject requestEntry, QFilter additionalFilter) {
		// A null extra filter becomes the always-true 1 = 1, so the AND chain below needs no null
		// check.
		if (additionalFilter == null) {
			additionalFilter = new QFilter("1", "=", 1);
		}
		DataSet totalData = null;
		// 获取数据源的【源头单据】的Id（即本轮最原始的数据的来源）
		DynamicObject supSrcObj = rule.getDynamicObject("supsrcobj");
		String supBillFormId = supSrcObj == null ? "im_inv_realbalance" : (String) supSrcObj.getPkValue();

		// 数据拉取
		try (TraceSpan batchSpan = Tracer.create("DataSourceHelper", "getUsableDataByRule");) {
			logger.info("读取数据， entryId：" + context.getEntryId(requestEntry));

			// Unlike the overload above, this one always uses DefaultDataReader and ignores the
			// local-data switch.
			DataReader dataReader = new DefaultDataReader();
			logger.info("从datasource： 【" + supBillFormId + "】，读取数据.");

			// 构建QFilter来限定数据范围
			ColsMap cols = context.getSupColsMap(supBillFormId);
			// The rule, scheme and extra filters must all hold for a row to be read.
			QFilter filter = RuleParser
					.toQFilter(rule, cols.getBalColMap(), context.getRequestBill(), requestEntry)
					.and(context.getSchemeFilter()).and(additionalFilter);
			logger.info("过滤数据的Filter为： " + filter);

			// 读取数据
			totalData = dataReader.readData(supBillFormId, filter, cols,rule.getBoolean("ispredict"));

		}
		return totalData;
	}
}
