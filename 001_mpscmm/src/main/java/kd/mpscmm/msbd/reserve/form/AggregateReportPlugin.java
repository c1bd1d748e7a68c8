/*
 * Drives the aggregate reservation report. verifyQuery lets a query run only when aggregate
 * reservation is both enabled and initialized. beforeQuery narrows the query to the materials
 * picked in the material field, and packageData fills each row's available quantities as quantity
 * minus locked quantity. Every column gets sorting and filtering. A hyperlink click opens the
 * reservation records of the clicked aggregate row, which needs registerListener to have attached
 * the plugin first.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.events.SortAndFilterEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

/**
 * @Description 总量预留
 */
public class AggregateReportPlugin extends AbstractReportFormPlugin implements HyperLinkClickListener {

    private static final Log logger = LogFactory.getLog(AggregateReportPlugin.class);

    public AggregateReportPlugin() {
    }

    /**
     * 开启各列的排序和过滤
     *
     * @param list
     */
    @Override
    public void setSortAndFilter(List<SortAndFilterEvent> list) {
        super.setSortAndFilter(list);

        // Sort and filter are switched on for every column event, and then the view is refreshed.
        for (SortAndFilterEvent event : list) {
            event.setSort(true);
            event.setFilter(true);
        }
        this.getView().updateView();
    }

    public void registerListener(EventObject eventObject) {
        // Registering this plugin on the reportlistap control is what routes hyperlink clicks to
        // hyperLinkClick.
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addHyperClickListener(this);
    }

    /**
     * 校验是否启用和初始化
     *
     * @param queryParam the query param
     * @return the boolean
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        try {
            Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
            // Missing settings, or any exception while reading them, refuse the query; an
            // exception is only logged and shows no notification.
            if (aggregateCfg == null) {
                return false;
            }
            // true is returned only when isAggregate and isAggregateInit are both true; each
            // refused case shows its own error notification.
            if ((Boolean) aggregateCfg.get("isAggregate")) {
                if (!((Boolean) aggregateCfg.get("isAggregateInit"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。", "ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
                    return false;
                } else {
                    return true;
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("未启用总量预留。", "AggregateReportPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
                return false;
            }
        } catch (Exception e) {
            logger.error(e);
        }

        return false;
    }

    /**
     * 查询数据前，传递过滤条件
     *
     * @param queryParam the query param
     */
    @Override
    public void beforeQuery(ReportQueryParam queryParam) {
        try {
            // material is read as a collection of link rows whose fbasedataid_id holds the
            // material id.
            Object obj = this.getModel().getValue("material");
            if (obj == null) {
                // When no material is chosen, the custom filter is cleared and no material
                // condition is passed.
                queryParam.setCustomFilter(null);
            } else {
                DynamicObjectCollection col = (DynamicObjectCollection) obj;
                if (col.size() == 0) {
                    queryParam.setCustomFilter(null);
                } else {
                    // The set drops repeated ids, and the ids become one in-list condition: for
                    // example, ids 101 and 205 give material in (101, 205).
                    Set<Object> materialIdSet = new HashSet<>(8);
                    for (DynamicObject m : col) {
                        materialIdSet.add(m.get("fbasedataid_id"));
                    }
                    List<QFilter> qFilterList = new ArrayList<>(8);
                    QFilter qFilter = new QFilter("material", "in", materialIdSet);
                    qFilterList.add(qFilter);
                    queryParam.setCustomFilter(qFilterList);
                }
            }

        } catch (Exception e) {
            // On failure the error is logged, and queryParam keeps whatever custom filter it
            // already had.
            logger.error(e);
        }
    }

    /**
     * 行数据做处理
     *
     * @param e
     */
    @Override
    public void packageData(PackageDataEvent e) {
        super.packageData(e);
        StringBuilder errSb = new StringBuilder();
        try {
            DynamicObject rowData = e.getRowData();
            // 可用数量 = 数量 - 锁定数量
            rowData.set("avbbaseqty", rowData.getBigDecimal("baseqty").subtract(rowData.getBigDecimal("lockbaseqty")));
            rowData.set("avbqty", rowData.getBigDecimal("qty").subtract(rowData.getBigDecimal("lockqty")));
            rowData.set("avbqty2nd", rowData.getBigDecimal("qty2nd").subtract(rowData.getBigDecimal("lockqty2nd")));
        } catch (Exception ex) {
            errSb.append(ex.getMessage());
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent paramEvent) {
        int row = paramEvent.getRowIndex();
        //"reportlistap"为report列表控件标识,可于界面模型中点击该列表，在右侧功能区中查看属性，"标识"一栏获得；
        Object aggId = getModel().getEntryRowEntity("reportlistap", row).getPkValue();
        ListShowParameter fsp = new ListShowParameter();
        fsp.setBillFormId("msmod_reserve_record");
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        QFilter filter = new QFilter("aggregateid", "=", aggId);
        fsp.getListFilterParameter().setFilter(filter);
        getView().showForm(fsp);

    }
}
