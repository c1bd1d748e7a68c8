/*
 * Drives a report form that lists price-fetch log records and shows the selected record's log text
 * in a Markdown panel. When the report filter carries a non-zero bill id, beforeBindData loads
 * that bill's code and business date into the filter, hides the filter panel, and copies each
 * incoming filter value into a hidden twin field whose key ends with EXTRA. Otherwise it fills an
 * empty organisation from the user's permitted organisations and an empty date range with the last
 * seven days. F7 lookups on organisation, bill type and material depend on the chosen
 * organisation, changing the organisation clears the dependent fields, and verifyQuery blocks a
 * query missing organisation, bill or date range. After each query, and on each row click,
 * showLogDetails reloads the log record by id and shows or hides the detail panel.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.IReportListModel;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportShowParameter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

public class QuoteLogViewPlugin extends AbstractReportFormPlugin implements BeforeF7SelectListener, RowClickEventListener {

    /**
     * 从取价处理跳转过来的字段
     */
    private static String[] PRICEPROCESSFIELDS = {"quotebillfield", "quoteorgfield", "materialfield", "calfactorfield",
            "calstrategyfield", "quotebillidfield", "quotebillentryidfield", "quotebillnofield",
            "quotedatefield_startdate", "quotedatefield_enddate", "quotestarttimefield_start", "quotestarttimefield_end"};
    /**
     * Suffix appended to each key in PRICEPROCESSFIELDS to form the hidden field that keeps a copy
     * of the value passed in from the price-fetch run, e.g. quotebillfield is copied into
     * quotebillfieldx.
     */
    private static String EXTRA = "x";

    /**
     * 注册插件的事件监听器，注册此插件的事件监听器时，必须调用该方法。
     *
     * @param e 事件对象
     */
    @Override
    public void registerListener(EventObject e) {
        // Keeps the base class registration, then makes this plugin the listener of the three
        // lookup fields and of the report list, which is what routes their events to
        // beforeF7Select and entryRowClick.
        super.registerListener(e);
        // 取价组织
        BasedataEdit orgField = this.getView().getControl("quoteorgfield");
        orgField.addBeforeF7SelectListener(this);
        BasedataEdit quoteBillField = this.getView().getControl("quotebillfield");
        quoteBillField.addBeforeF7SelectListener(this);
        BasedataEdit materialField = this.getView().getControl("materialfield");
        materialField.addBeforeF7SelectListener(this);
        // 报表列表控件
        ReportList reportList = this.getView().getControl("reportlistap");
        reportList.addRowClickListener(this);
    }

    /**
     * 数据绑定前执行
     *
     * @param e 事件对象
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = this.getModel();
        // 单据取价跳转过来的标识
        boolean isFromPriceProcess = false;
        // When there is no query parameter or no filter, isFromPriceProcess stays false and the
        // default branch below runs.
        ReportQueryParam reportQueryParam = ((ReportShowParameter) this.getView().getFormShowParameter())
                .getReportQueryParam();
        if (reportQueryParam != null && reportQueryParam.getFilter() != null) {
            FilterInfo filterInfo = reportQueryParam.getFilter();
            // 取价单据id是否为空
            Long billID = filterInfo.getLong("quotebillidfield");
            // A null or zero bill id means there is no source bill, so the defaults are applied
            // instead; the bill field's id is used as the entity type name of the source bill.
            if (billID != null && !Long.valueOf("0").equals(billID)) {
                String quoteBillType = filterInfo.getDynamicObject("quotebillfield").getString("id");
                MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
                String billNoField = "billno";
                // Basedata entities keep their code in number rather than billno, so the column
                // read from the loaded bill depends on the entity type.
                if (headType instanceof BasedataEntityType) {
                    billNoField = "number";
                }
                String bizDateField = QuoteLogHelper.getBizDateField(headType);
                // Only the code and business date columns are loaded, e.g. "billno,<date field>"
                // for an ordinary bill.
                String selecties = new StringBuilder(billNoField).append(",").append(bizDateField).toString();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(billID, quoteBillType, selecties);
                // If the bill cannot be loaded nothing is set here, isFromPriceProcess stays false
                // and the default conditions are applied.
                if (bill != null) {
                    // 设置单据编码
                    model.setValue("quotebillnofield", bill.getString(billNoField));
                    // 设置取价日期为单据日期
                    model.setValue("quotedatefield_startdate", bill.getDate(bizDateField));
                    // Both ends of the date range get the bill's date, so the range spans that one
                    // day.
                    model.setValue("quotedatefield_enddate", bill.getDate(bizDateField));
                    // 隐藏查询过滤条件面板
                    this.getView().setVisible(Boolean.FALSE, new String[]{"reportfilterap"});
                    // 设置查询条件文本不可编辑
                    this.getView().setEnable(Boolean.FALSE, new String[]{"displayfield"});
                    // The filter panel is hidden and the display field shown but disabled, so the
                    // filter passed in from the price-fetch run cannot be edited on this form.
                    this.getView().setVisible(Boolean.TRUE, new String[]{"displayfield"});
                    isFromPriceProcess = true;
                    // 将从取价处理传入的值，赋值给对应的隐藏字段
                    for (String field : PRICEPROCESSFIELDS) {
                        // Each incoming value is copied into its x-suffixed twin, e.g.
                        // materialfield into materialfieldx; the loop runs after the bill code and
                        // dates were set, so those copies hold the values loaded above.
                        getModel().setValue(new StringBuilder(field).append(EXTRA).toString(), getModel().getValue(field));
                    }
                }
            }
        }
        // 默认加载条件
        if (!isFromPriceProcess) {
            // Default branch: only fields that are still empty are filled, so values already in
            // the model are kept.
            String formId = this.getView().getFormShowParameter().getFormId();
            // 取价组织，当前单据的是登录组织和会话信息中的【有权限】的组织中的其中一个（默认取价组织为当前登录组织，如果当前登录组织不属于有权限组织，则获取有权限组织的第一个组织值）
            if (model.getValue("quoteorgfield") == null) {
                // Without permission on all organisations, the login organisation is used only if
                // it is in the permitted list, else the first permitted one; a null or empty list
                // leaves the field empty.
                HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formId, this.getView().getFormShowParameter().getAppId());
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                    if (orgList != null && orgList.size() > 0) {
                        Long orgId = RequestContext.get().getOrgId();
                        if (orgList.contains(orgId)) {
                            model.setValue("quoteorgfield", orgId);
                        } else {
                            model.setValue("quoteorgfield", orgList.get(0));
                        }
                    }
                } else {
                    // With permission on all organisations the login organisation is the default.
                    Long orgId = RequestContext.get().getOrgId();
                    model.setValue("quoteorgfield", orgId);
                }
            }
            //取价日期  默认为当前日期的前7天至当前日期
            Date today = TimeServiceHelper.today();
            if (model.getValue("quotedatefield_startdate") == null) {
                // The start is today minus seven days in the JVM's default zone, e.g. if today is
                // day 10 of a month the start is day 3; java.sql.Date.valueOf turns the LocalDate
                // back into a Date.
                Instant instant = today.toInstant();
                ZoneId zone = ZoneId.systemDefault();
                LocalDateTime localDateTime = LocalDateTime.ofInstant(instant, zone);
                LocalDate date = localDateTime.toLocalDate().minusDays(7);
                model.setValue("quotedatefield_startdate", java.sql.Date.valueOf(date));
            }
            if (model.getValue("quotedatefield_enddate") == null) {
                model.setValue("quotedatefield_enddate", today);
            }
            // 隐藏查询文本
            this.getView().setVisible(Boolean.FALSE, new String[]{"displayfield"});
        }
        // 隐藏取价日志记录详情
        this.getView().setVisible(Boolean.FALSE, new String[]{"logdetails_flex"});
    }

    /**
     * 设置完数据后，触发该方法
     *
     * @param e the event
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    /**
     * F7 单选框选择前事件.
     *
     * @param e {@link BeforeF7SelectEvent}
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // The lookup being opened is identified by its field's property name, and its show
        // parameter is cast to a list parameter so its list filter can be replaced.
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formID = this.getView().getFormShowParameter().getFormId();
        switch (fieldKey) {
            case "quoteorgfield": {
                // Without all-organisation permission the list is restricted to the permitted ids,
                // and a null or empty list gets an always-false filter so nothing can be picked;
                // with full permission no filter is added.
                HasPermOrgResult hasPermOrgResult = getHasPermissionOrg(formID, this.getView().getFormShowParameter().getAppId());
                if (!hasPermOrgResult.hasAllOrgPerm()) {
                    List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
                    if (orgList != null && orgList.size() > 0) {
                        showParameter.getListFilterParameter().setFilter(new QFilter("id", "in", orgList));
                    } else {
                        showParameter.getListFilterParameter().setFilter(QFilter.of("1!=1"));
                    }
                }
                break;
            }
            case "quotebillfield": {
                // Bill and material lookups both need an organisation first; without one a tip is
                // shown and the lookup is cancelled.
                DynamicObject quoteOrgField = (DynamicObject) this.getModel().getValue("quoteorgfield");
                if (quoteOrgField == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel"));
                    e.setCancel(true);
                    return;
                }
                // Filter setup for the bill-type lookup is delegated to
                // QuoteHelper.registerQuoteBill.
                QuoteHelper.registerQuoteBill(e, null, true);
                break;
            }
            case "materialfield": {
                DynamicObject quoteOrg = (DynamicObject) this.getModel().getValue("quoteorgfield");
                if (quoteOrg == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel"));
                    e.setCancel(true);
                    return;
                }
                // Materials are limited by the platform basedata filter for the chosen
                // organisation, whose id is also passed as the useOrg custom parameter.
                QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", Long.valueOf(quoteOrg.getPkValue().toString()));
                showParameter.getListFilterParameter().setQFilters(Collections.singletonList(qFilter));
                showParameter.setCustomParam("useOrg", quoteOrg.getPkValue().toString());
                showParameter.setShowApproved(false);
                break;
            }
		default:
			break;
        }
    }

    /**
     * 关闭callback 返回值.
     *
     * @param e {@link ClosedCallBackEvent}
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only results for the action id quotebillfield are handled, compared case-insensitively;
        // a null result leaves the field unchanged.
        String actionId = e.getActionId();
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
        if ("quotebillfield".equalsIgnoreCase(actionId) && returnData != null) {
            // An empty selection clears the field; otherwise the number of each selected row is
            // collected, e.g. two rows give a two-element array, which becomes the field's value.
            if (returnData.size() == 0) {
                this.getModel().setValue("quotebillfield", null);
            } else {
                Object[] objects = new Object[returnData.size()];
                for (int i = 0; i < returnData.size(); i++) {
                    objects[i] = (returnData.get(i).getNumber());
                }
                this.getModel().setValue("quotebillfield", objects);
            }
        }
    }

    /**
     * 点击查询后，检查查询条件设置是否合规
     *
     * @param queryParam 查询参数
     * @return 查询条件是否合规
     */
    @Override
    public boolean verifyQuery(ReportQueryParam queryParam) {
        super.verifyQuery(queryParam);
        // Checks run in order and the first failure shows its tip and returns false: organisation,
        // at least one bill type, the single-selection rule, the bill date range, then the
        // start-time order.
        FilterInfo filter = queryParam.getFilter();
        // 取价组织
        DynamicObject org = filter.getDynamicObject("quoteorgfield");
        if (org == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价组织。", "QuoteLogViewPlugin_0", "mpscmm-msbd-pricemodel"));
            return false;
        }
        // 取价单据非空判断
        DynamicObjectCollection quoteBills = filter.getDynamicObjectCollection("quotebillfield");
        if (quoteBills == null || quoteBills.size() == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择取价单据。", "QuoteLogViewPlugin_1", "mpscmm-msbd-pricemodel"));
            return false;
        }
        for (DynamicObject quoteBill : quoteBills) {
            // The primary key of each selected bill type is its entity number, which is used to
            // read its metadata.
            String quoteBillType = (String) quoteBill.getPkValue();
            MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
            // 只有实体表与基础资料可以进行复选框赋值，其他单据类型只能单选赋值
            if (StringUtils.isEmpty(headType.getAlias()) && quoteBills.size() > 1) {
                this.getView().showTipNotification(
                        String.format(ResManager.loadKDString("“%s”没有对应的实体表或其是动态表单，请单独进行查询。",
                                        "QuoteLogViewPlugin_2", "mpscmm-msbd-pricemodel"),
                                headType.getDisplayName().getLocaleValue()));
                return false;
            }
        }
        Date quoteBillDateStart = filter.getDate("quotedatefield_startdate");
        Date quoteBillDateEnd = filter.getDate("quotedatefield_enddate");
        Date quoteStartTimeStart = filter.getDate("quotestarttimefield_start");
        Date quoteStartTimeEnd = filter.getDate("quotestarttimefield_end");
        // Both ends of the bill date range are required, while the start-time range is optional
        // and its order is checked only when both ends are set; equal times pass because after is
        // strict.
        if (quoteBillDateStart == null || quoteBillDateEnd == null) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请选择取价单据日期范围。", "QuoteLogViewPlugin_3", "mpscmm-msbd-pricemodel"));
            return false;
        }
        if (quoteStartTimeStart != null && quoteStartTimeEnd != null && quoteStartTimeStart.after(quoteStartTimeEnd)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("”取价开始时间从”不能晚于”取价开始时间至”。",
                            "QuoteLogViewPlugin_4", "mpscmm-msbd-pricemodel"));
            return false;
        }
        // The alert custom parameter is removed from the form's own query parameter just before
        // the query is allowed.
        getQueryParam().getCustomParam().remove("alert");
        return true;
    }

    /**
     * 值改变后，触发该方法。
     *
     * @param e the event
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While PropertyChangeHelper reports changes as stopped for this page cache, no dependent
        // fields are cleared.
        if (PropertyChangeHelper.isStopChange(this.getPageCache())) {
            return;
        }
        String key = e.getProperty().getName();
        switch (key) {
            case "quoteorgfield": {
                // 取价组织改变时，清空取价单据取价物料编码
                Object newValue = e.getChangeSet()[0].getNewValue();
                Object oldValue = e.getChangeSet()[0].getOldValue();
                // Dependent fields are cleared when the organisation is removed or replaced by one
                // with a different primary key; setting it from empty, or to the same
                // organisation, keeps them. Only the first entry of the change set is read.
                if (newValue == null && oldValue != null ||
                        (newValue != null && oldValue != null && !((DynamicObject) newValue).getPkValue().equals(((DynamicObject) oldValue).getPkValue()))) {
                    this.getModel().setValue("quotebillfield", null);
                    this.getModel().setValue("materialfield", null);
                    this.getModel().setValue("quotebillnofield", null);
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * 行点击事件.
     *
     * @param evt {@link RowClickEvent}
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        // 显示取价日志详情信息
        int row = evt.getRow();
        // Rows are treated as numbered from 1, as in afterQuery where row 1 is the first record,
        // so a row of 0 or below shows nothing.
        if (row > 0) {
            ReportList reportList = (ReportList) evt.getSource();
            showLogDetails(reportList.getReportModel(), row);
        }
    }

    @Override
    public void afterQuery(ReportQueryParam queryParam) {
        // The detail panel is hidden after every query and shown again only if row 1's log can be
        // displayed.
        super.afterQuery(queryParam);
        // 隐藏取价日志详情
        this.getView().setVisible(Boolean.FALSE, new String[]{"logdetails_flex"});
        // 设置是否显示报价方案和取价策略列
        ReportList reportList = this.getControl("reportlistap");
        IReportListModel reportModel = reportList.getReportModel();
        // The strategy and scheme group columns are shown only when the query filter holds a
        // calculation strategy.
        if (queryParam.getFilter() != null && queryParam.getFilter().getDynamicObject("calstrategyfield") != null) {
            this.getView().setVisible(Boolean.TRUE, new String[]{"calstrategy", "quoteschemegroup"});
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[]{"calstrategy", "quoteschemegroup"});
        }
        // A message stored under alert in the alert cache region is shown once, then the region is
        // cleared so the next query does not repeat it.
        String msg = (String) AppCache.get("alert").get("alert", String.class);
        if (StringUtils.isNotEmpty(msg)) {
            this.getView().showTipNotification(msg);
            AppCache.get("alert").clear();
        }
        // 显示第一行记录的取价日志详情
        if (reportModel.getRowCount() > 0) {
            this.showLogDetails(reportModel, 1);
        }
    }

    /**
     * 根据选中的报表列表行的取价日志id，显示取价日志详情信息
     *
     * @param reportModel 报表列表模型
     * @param row 行号
     */
    private void showLogDetails(IReportListModel reportModel, int row) {
        // 取价日志id
        Long quoteLogID = (Long) reportModel.getValue(row, "id");
        QFilter idFilter = new QFilter("id", "=", quoteLogID);
        String selecors = String.join(",", Arrays.asList("logjson_tag", "logtype","logresult"));
        DynamicObject quoteLog = BusinessDataServiceHelper.loadSingle("plat_quotelog", selecors, new QFilter[]{idFilter});
        if (quoteLog != null) {
        	// Exception-type logs keep the panel hidden; other types show it with the logjson_tag
        	// text, or an empty text when that is empty, so an earlier row's text is not left
        	// behind.
        	if (LogTypeEnum.EXCEPTION.getValue().equals(quoteLog.getString("logtype"))) {
        		//异常，不显示详情
        		this.getView().setVisible(Boolean.FALSE, new String[]{"logdetails_flex"});
        	} else {
        		this.getView().setVisible(Boolean.TRUE, new String[]{"logdetails_flex"});
                String xMDJson = quoteLog.getString("logjson_tag");
                Markdown md = this.getView().getControl("logdetails");
                if (StringUtils.isNotEmpty(xMDJson)) {
                    md.setText(xMDJson);
                } else {
                    md.setText("");
                }
        	}
        } else {
            // A null load means the record no longer exists, so the user is told to query again
            // and the panel is hidden.
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前选中的取价日志记录已经被删除，请重新查询。",
                            "QuoteLogViewPlugin_5", "mpscmm-msbd-pricemodel"));
            this.getView().setVisible(Boolean.FALSE, new String[]{"logdetails_flex"});
        }
    }

    /**
     * 基于当前单据编码和会话信息中的【有权限】的组织，校验当前用户是否具有管理业务单元的权限
     */
    private HasPermOrgResult getHasPermissionOrg(String formID, String appID) {
        // Asks the permission service for the current user's permitted organisations for this app
        // and form, passing fixed arguments unchanged; the result either grants all organisations
        // or lists the permitted ids.
        long userID = Long.parseLong(RequestContext.get().getUserId());
        HasPermOrgResult hermOrgResult = PermissionServiceHelper.getAllPermOrgs(userID, "15", appID, formID, "47150e89000000ac");
        return hermOrgResult;
    }

}
