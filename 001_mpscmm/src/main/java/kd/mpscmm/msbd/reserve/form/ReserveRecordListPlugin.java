/*
 * Drives the reserve record list. The update operation re-reads the selected records through
 * ReserveRecordDataSetHelper, copies the r_ and s_ prefixed values from that query onto the loaded
 * msmod_reserve_record entities, saves them in batches and refreshes the list. Hyperlinks on
 * bill_no and s_billnum open the demand-side or supply-side bill read-only in a new tab. The list
 * filter hides records whose three quantities are all zero. Common filter defaults are cleared
 * when the list is opened from a parent form other than the designer or app home. initSelectInfo
 * rebuilds both field sets, so it must run before they are read during an update.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.helper.ReserveRecordDataSetHelper;

/**
 * @Description 预留记录表插件
 */
public class ReserveRecordListPlugin extends AbstractListPlugin {

    /**
     * Names of the fields copied during an update. initSelectInfo rebuilds it as bill_entry plus
     * every field prefixed r_, and the s_ fields are then merged in.
     */
    private Set<String> billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
    /**
     * Fields prefixed s_, collected by initSelectInfo and merged into billModelFieldSet before
     * values are copied.
     */
    private Set<String> balModelFieldSet = new HashSet<>(16);

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        super.afterDoOperation(args);
        String key = ((AbstractOperate)args.getSource()).getOperateKey();

        // Only the "updata" operation refreshes records from the query; every other operation key
        // falls through unchanged.
        switch (key) {
            case "updata":
                upDataInfo();
                break;
            default:
                break;
        }
    }

    /**
     * 手动更新记录
     */
    private void upDataInfo() {
        ListSelectedRowCollection reserveIds = this.getSelectedRows();
        Object[] primaryKeyValues = reserveIds.getPrimaryKeyValues();
        ReserveRecordDataSetHelper dataSetHelper = new ReserveRecordDataSetHelper();
        List<QFilter> recordFilters = new ArrayList<>(16);
        recordFilters.add(new QFilter("id","in",primaryKeyValues));
        // Query rows are keyed by their reserveid column, which is matched below against each
        // loaded entity's id.
        DataSet reserveRecord = dataSetHelper.getReserveRecordInfo(recordFilters);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");
        DynamicObject[] msmodReserveRecords = BusinessDataServiceHelper.load(primaryKeyValues, dataEntityType);
        // Resetting both sets from metadata on each run keeps field names from earlier runs from
        // piling up.
        initSelectInfo();
        billModelFieldSet.addAll(balModelFieldSet);
        Map<Long,Map<String,Object>> maps = new HashMap<>(msmodReserveRecords.length);
        String[] fieldNames = reserveRecord.getRowMeta().getFieldNames();
        while(reserveRecord.hasNext()){
            Row row = reserveRecord.next();
            Long reserveid = row.getLong("reserveid");
            Map<String,Object> map = new HashMap<>(msmodReserveRecords.length);
            // A field is copied only if the query row has a column of the same name, and
            // bill_entry is never taken from the row.
            for(String billFild : billModelFieldSet){
                if("bill_entry".equals(billFild)){
                    continue;
                }
                for (String rowName : fieldNames){
                    if(rowName.equals(billFild)){
                        map.put(billFild,row.get(billFild));
                        break;
                    }
                }
            }
            // If two rows share a reserveid, the later row's map replaces the earlier one.
            maps.put(reserveid,map);
        }
        for (DynamicObject msmodReserveRecord : msmodReserveRecords) {
            long fid = msmodReserveRecord.getLong("id");
            Map<String, Object> stringObjectMap = maps.get(fid);
            for (String s : billModelFieldSet) {
                // Null query values are skipped, so the entity keeps its current value for that
                // field.
                if(stringObjectMap.get(s)!=null){
                    msmodReserveRecord.set(s,stringObjectMap.get(s));
                }
            }
        }
        ArrayList<DynamicObject> reserveRecordList = new ArrayList<>(1024);
        for (DynamicObject msmodReserveRecord : msmodReserveRecords) {
            // Saves in chunks of at most 1000: for 2500 records, two full batches are saved inside
            // the loop and the last 500 after it.
            if (reserveRecordList.size() >= 1000) {
                SaveServiceHelper.save(reserveRecordList.toArray(new DynamicObject[0]));
                reserveRecordList.clear();
            }
            reserveRecordList.add(msmodReserveRecord);
        }
        if(!reserveRecordList.isEmpty()){
            SaveServiceHelper.save(reserveRecordList.toArray(new DynamicObject[0]));
        }
        refreshList();
    }

    /** 
    * @Description: 区分单据字段\供应方字段
    */
    private void initSelectInfo() {
        Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record").getAllFields();
        billModelFieldSet = new HashSet<>(Collections.singletonList("bill_entry"));
        balModelFieldSet = new HashSet<>(16);
        for (String key : allFieldMap.keySet()) {
            if (key.startsWith("r_")) {
                billModelFieldSet.add(key);
            } else if (key.startsWith("s_")) {
                balModelFieldSet.add(key);
            }
        }
    }

    /**
     * @Description：超链接点击事件
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Cancels the default hyperlink handling so that only the bill page opened below is shown.
        args.setCancel(true);
        BillListHyperLinkClickEvent hyperLinkClickEvent = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = hyperLinkClickEvent.getCurrentRow();
        BillList list = this.getControl("billlistap");
        // The clicked row's primary key is the reserve record id, used to load the link target.
        Long pkIds = (Long) currentRow.getPrimaryKeyValue();
        switch (fieldName){
            case "bill_no":
                showSrcBill(pkIds,list);
                break;
            case "s_billnum":
                showSupplyBill(pkIds,list);
                break;
            default:break;
        }
    }

    /**
     * 显示单据
     */
    private void showSrcBill(Long pkIds, BillList list) {
        DynamicObject selectRowEntry = null;
        if (pkIds != null) {
            // Loads only the bill type reference and the bill id; the type's number then serves as
            // the form id to open.
            selectRowEntry = BusinessDataServiceHelper.loadSingle(pkIds, list.getBillFormId(),"bill_obj,bill_id");
        }
        if (selectRowEntry != null) {
            String billName = selectRowEntry.getDynamicObject("bill_obj").getString("number");
            long bill_id = selectRowEntry.getLong("bill_id");
            openBillInfoShowPage(billName,bill_id);
        }
    }

    /**
     * 显示供应方信息
     */
    private void showSupplyBill(Long pkIds, BillList list) {
        DynamicObject selectRowEntry = null;
        if (pkIds != null) {
            // Same as showSrcBill, but reads the supply-side type and id from bal_obj and bal_id.
            selectRowEntry = BusinessDataServiceHelper.loadSingle(pkIds, list.getBillFormId(),"bal_obj,bal_id");
        }
        if (selectRowEntry != null) {
            String billName = selectRowEntry.getDynamicObject("bal_obj").getString("number");
            long bill_id = selectRowEntry.getLong("bal_id");
            openBillInfoShowPage(billName,bill_id);
        }
    }

    /**
     * @Description: 打开单据详情页面
     */
    private void openBillInfoShowPage(String billNumber, Long billId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(billNumber);
        showParameter.setPkId(billId);
        // Opens the bill in a new main tab in view status, so it can't be edited from here.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Newest records first; within one bill, entries follow their sequence number.
        e.setOrderBy("create_date desc,bill_no desc,billentry_seq asc");
        // Keeps a row if any of base_qty, qty or qty2nd is non-zero, so rows with all three at
        // zero are hidden.
        e.getQFilters().add(new QFilter("base_qty", "<>", BigDecimal.ZERO)
                .or(new QFilter("qty", "<>", BigDecimal.ZERO))
                .or(new QFilter("qty2nd", "<>", BigDecimal.ZERO)));
    }


    /** 刷新列表
     *
     */
    private void refreshList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }



    /**
     * @param args filterContainerInit event
     */
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
        CommonFilterColumn commonFilterColumn;
        for (FilterColumn filterColumn : filterColumns) {
            // Each common filter column is cast to CommonFilterColumn to reach its field name and
            // default value.
            commonFilterColumn = (CommonFilterColumn) filterColumn;
            // When the check passes, the column's default value is removed so it opens without a
            // preset.
            if (isFilterCloseAcctBizTime(commonFilterColumn.getFieldName())) {
                commonFilterColumn.setDefaultValue(null);
            }
        }
    }

    /**
     * @param fieldName filter column field name
     * @return boolean
     */
    protected boolean isFilterCloseAcctBizTime(String fieldName) {
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // True only when a parent form exists that is neither the form designer nor the app home.
        // The field name itself is only checked for null, so every named column qualifies.
        return parentFormId != null
                && fieldName != null
                && !"ide_formdesigner".equals(parentFormId)
                && !"sbs_apphome".equals(parentFormId);
    }




}
