/*
 * Drives the aggregate reservation list. Before a page of rows is packaged it asks ReserveHelper
 * to merge quantities for msmod_reserveaggre, and while each row is packaged it fills the three
 * available-quantity columns as quantity minus locked quantity. setFilter reads the aggregate
 * reservation settings; when aggregate reservation is off or not initialized, it shows an error
 * and adds a filter that matches no row. Clicking the locked base quantity opens that row's
 * reservation records.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.BeforePackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;

/**
 * @Description 总量预留
 */
public class AggregateListPlugin extends AbstractListPlugin {

    private static final Log logger = LogFactory.getLog(AggregateListPlugin.class);

    public AggregateListPlugin() {
    }

    /**
     * 高优热修统计合并量
     *
     * @param e
     */
    @Override
    public void beforePackageData(BeforePackageDataEvent e) {
        super.beforePackageData(e);
        DynamicObjectCollection rowDataCol = e.getPageData();
        // A missing or empty page skips the merge call.
        if (rowDataCol != null && rowDataCol.size() > 0) {
            ReserveHelper.mergeQtyForHighHot("msmod_reserveaggre", rowDataCol);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // showdetail, resum and showreserve are hidden only when the parent form is not
        // ide_formdesigner.
        if (!"ide_formdesigner".equals(this.getView().getFormShowParameter().getParentFormId())) {
            // 界面设计进入不隐藏
            this.getView().setVisible(false, new String[]{"showdetail", "resum", "showreserve"});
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

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Only the lockbaseqty column is intercepted; clicks on other hyperlink columns keep their
        // default handling.
        if ("lockbaseqty".equals(args.getFieldName())) {
            BillListHyperLinkClickEvent hyperLinkClickEvent = ((BillListHyperLinkClickEvent) args.getHyperLinkClickEvent());
            ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
            ListShowParameter fsp = new ListShowParameter();
            fsp.setBillFormId("msmod_reserve_record");
            fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Records match when their aggregateid equals the primary key of the clicked row, and
            // they open in a new main tab.
            QFilter filter = new QFilter("aggregateid", "=", currentRow.getPrimaryKeyValue());
            fsp.getListFilterParameter().setFilter(filter);
            getView().showForm(fsp);
            // Cancelling stops the platform's own hyperlink action, so only the record list opens.
            args.setCancel(true);
        }
    }

    /**
     * 设置列表默认过滤条件
     *
     * @param e
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);

        // For example, isAggregate true with isAggregateInit false gives 1, and isAggregate false
        // gives 2. If reading the settings throws, the error is logged and checkAgg stays 0, so no
        // restriction is added.
        int checkAgg = 0;// 0-> 正确 1->初始化未完成 2->未启用总量预留
        try {
            Map<String, Object> aggregateCfg = ReserveAggregateHelper.getAggregateConfig();
            if ((Boolean) aggregateCfg.get("isAggregate")) {
                if (!((Boolean) aggregateCfg.get("isAggregateInit"))) {
                    checkAgg = 1;
                }
            } else {
                checkAgg = 2;
            }
        } catch (Exception ex) {
            logger.error(ex);
        }

        if (checkAgg == 1) {
            this.getView().showErrorNotification(ResManager.loadKDString("总量预留设置启用后未完成初始化，请进行初始化。", "ReserveHelper_1", "mpscmm-mscommon-reserve", new Object[0]));
            // The condition 1 != 1 is false for every row, so the list shows no rows alongside the
            // notification.
            e.getQFilters().add(new QFilter("1", "!=", 1));
        } else if (checkAgg == 2) {
            this.getView().showErrorNotification(ResManager.loadKDString("未启用总量预留。", "AggregateReportPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }
}
