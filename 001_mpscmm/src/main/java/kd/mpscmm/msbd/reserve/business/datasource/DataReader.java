package kd.mpscmm.msbd.reserve.business.datasource;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

/**
 * 业务无关的数据读取接口。该接口负责依据传入参数从指定数据源中读取数据
 *
 * @see DefaultDataReader
 */
public interface DataReader {

	/**
	 * 读取数据，只用于单实体数据读取
	 * 
	 * @param dataSourceConf
	 *            数据源配置，描述本次数据读取任务
	 * @param filter
	 *            数据过滤信息
	 * @return 符合filter查询条件的数据，并按照字段映射关系整理好
	 */
	@Deprecated
	DataSet readData(DynamicObject dataSourceConf, QFilter filter);

	/**
	 * 读取数据。
	 * @param sourceBillId 数据源单据实体的id
	 * @param filter 数据过滤信息
	 * @param cols 字段映射关系
	 * @param isPredict 规则的预测标识
	 * @return 符合filter查询条件的数据，并按照字段映射关系整理好
	 */
	DataSet readData(String sourceBillId, QFilter filter, ColsMap cols, boolean isPredict);
	
	/**
	 * 读取数据
	 * @param reserveContext 业务上下文
	 * @return 数据
	 */
	DataSet readData(ReserveContext reserveContext,String queryDataSource, QFilter dataFilter, ColsMap realBalColsMap);
}
