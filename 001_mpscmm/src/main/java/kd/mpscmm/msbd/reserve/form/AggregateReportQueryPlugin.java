/*
 * Supplies the report's data set by querying aggregate reserve rows with the custom filters taken
 * from the query parameters. It returns fixed base, unit and second-unit quantity columns, ordered
 * by id.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 总量预留余额查询报表的数据：按 AggregateReportPlugin.beforeQuery 放入查询参数的过滤条件查询预留总量
 */
public class AggregateReportQueryPlugin extends AbstractReportListDataPlugin {

    private static final String SELECT_FIELDS = "id,org,material,warehouse,location,lotnum,baseunit,baseqty,lockbaseqty,"
            + "unit,qty,lockqty,unit2nd,qty2nd,lockqty2nd";

    @Override
    public DataSet query(ReportQueryParam queryParam, Object selectedObj) {
        List<QFilter> filters = queryParam.getCustomFilter();
        // With no custom filters a null filter array is passed; the class name serves as the algo
        // key of the data set.
        return QueryServiceHelper.queryDataSet(AggregateReportQueryPlugin.class.getName(), "msmod_reserveaggre",
                SELECT_FIELDS, filters == null ? null : filters.toArray(new QFilter[0]), "id");
    }
}
