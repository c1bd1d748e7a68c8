/*
 * Drives which fields a user may edit on each entry row of a change bill, based on the row's
 * change type and the change model enabled for the bill. getXBillEntryAndOp maps each configured
 * entry to the keys of its toolbar, add, delete and modify buttons, change-type field and
 * source-id field, and most event handlers look up that map before acting. beforeBindData stores
 * the change model's date-range fields as JSON under "daterangeitems" in the page cache. The
 * binding, row-click, add-row and modify handlers read that JSON back to compute the field sets to
 * lock and to keep open. A row's change type becomes ADDNEW when it is added, UPDATE through the
 * modify button and CANCEL through delete.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * xbill业务单据插件
 * 根据变更方案控制分录行的变更类型和字段锁定状态
 */
public class XBillChangePlugin extends AbstractBillPlugIn implements RowClickEventListener, EntryGridBindDataListener {

    /**
     * Shared static logger that records the timing of afterBindData and the entry keys that have
     * no grid or no configuration.
     */
    public static Log logger = LogFactory.getLog(XBillChangePlugin.class);

    /**
     * Page-cache key read by beforeDeleteRow: while its value is "true", the next delete with
     * mixed change types is cancelled without a tip, and the key is then removed so the tip shows
     * again after that.
     */
    private static final String DELETEROWNOTSHOWMSG = "deleteRowNotShowMsg";

    /**
     * 打开前事件
     * 如果当前单据没有启用的变更方案，取消打开并提示
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        // The show parameter gives the open status and the entity type id before any data is
        // loaded, so the change-model check can stop the form from opening.
        FormShowParameter formShowPar = e.getFormShowParameter();
        //新增状态直接放行
        OperationStatus operationStatus = formShowPar.getStatus();
        // A bill opened to add new data skips the change-model check; every other status goes on
        // to the lookup below.
        if (OperationStatus.ADDNEW.getValue() == operationStatus.getValue()) {
            return;
        }
        // Without a form config or an entity type id there is no bill type to look up, so the form
        // opens without the check.
        if (formShowPar.getFormConfig() == null || CommonUtils.isNull(formShowPar.getFormConfig().getEntityTypeId())) {
            return;
        }
        String billtype = formShowPar.getFormConfig().getEntityTypeId();
        //获取启用的变更方案
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(billtype);
        // Setting cancel here keeps the form from opening at all; beforeDoOperation shows the same
        // message resource when a save-like operation finds no enabled model.
        if (changeModel == null) {
            e.setCancelMessage(ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]));
            e.setCancel(true);
        }
    }

    /**
     * 获取变更方案配置的分录及其按钮、字段标识
     */
    protected Map<String, Map<String, String>> getXBillEntryAndOp() {
        // The result starts empty, so when no change model is enabled callers get an empty map:
        // loops over it do nothing and a get on it returns null.
        Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
        // The lookup uses the model's entity type name. Nothing is cached in this class, so each
        // caller repeats it and handlers that call this method twice look it up twice.
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(this.getModel().getDataEntityType().getName());
        if (changeModel != null) {
            // If the change model lists any entries, they are returned as-is and the defaults
            // below are not used.
            result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
            //如果变更方案没有配置分录，使用XBill默认值
            if (result.size() != 0) {
                return result;
            }else {
                //分录实体
                Map<String, String> value = new HashMap<String, String>();
                // The fallback describes one entry, "billentry", with its toolbar, button,
                // change-type and source-id keys; the other handlers read exactly these keys from
                // every entry map.
                value.put("entity", "billentry");
                //分录上的工具栏key
                value.put("entry_toolbar", "tbmainentry");
                //分录新增行的key
                value.put("btn_add", "addrow");
                //分录删除行的key
                value.put("btn_delete", "deleterow");
                //分录修改行的key
                value.put("btn_modify", "modifyrow");
                //分录的变更类型字段
                value.put("changetype", "billentrychangetype");
                //分录的源ID字段
                value.put("srcid", "billentrysrcid");
                // The map key is taken from the "entity" value, so lookups by grid key, such as
                // "billentry", find this entry.
                result.put(value.get("entity"), value);
            }
        }
        return result;
    }

    /**
     * 根据变更类型动态设置分录上的控件锁定状态
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // Called when a grid binds rows, for example when a page is loaded; only the rows being
        // bound are re-locked here.
        List<RowDataEntity> rows = e.getRows();
        if (rows == null || rows.size() == 0) {
            return;
        }
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
        if (xBillEntrys == null || xBillEntrys.isEmpty()) {
            return;
        }
        // The grid's control key is compared with the configured entity keys, so grids of entries
        // that are not configured are left alone.
        EntryGrid entryGrid = (EntryGrid) e.getSource();
        String entryEntity = entryGrid.getKey();
        if (!xBillEntrys.containsKey(entryEntity)) {
            return;
        }

        Map<String, String> xBillEntry = xBillEntrys.get(entryEntity);
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        // beforeBindData fills this cache entry; a missing or blank value leaves an empty map, and
        // the helpers then get no date-range items.
        String daterangeitems = this.getPageCache().get("daterangeitems");
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            // The JSON comes back as a raw Map, and the double cast treats its values as lists of
            // field names.
            allDateRangeItems = (Map<String, List<String>>) (Map<?,?>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }
        //实体下不需要进行变更修改的属性
        String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, entryEntity,allDateRangeItems);
        //实体下需要时刻保持可修改的属性
        String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, entryEntity,allDateRangeItems);

        //遍历该实体下的每一行，根据变更类型更改锁定状态
        for (RowDataEntity row : rows) {
            // The same row index is used to read the change type and to set the field state, so
            // both act on one row.
            int index = row.getRowIndex();
            String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), index);
            // UPDATE rows lock the fields that may not change and then reopen the fields that stay
            // editable; a field in both sets ends up enabled because the TRUE call comes second.
            if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
                getView().setEnable(Boolean.TRUE, index, enableEntryProperrtys);
            } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                getView().setEnable(Boolean.FALSE, index, unEnableEntryPropertys);
                getView().setEnable(Boolean.FALSE, index, enableEntryProperrtys);
            }
        }
    }

    /**
     * 绑定数据前事件
     * 将单据编号字段指定为变更单号，并缓存该单据下配置了变更时间属性范围的字段
     */
    @Override
    public void beforeBindData(EventObject e) {
        // Before data binding, the bill entity type's bill-number property is set to
        // "changebillno", but only when the entity type is a bill type.
        MainEntityType entityType = getModel().getDataEntityType();
        if (entityType instanceof BillEntityType) {
            ((BillEntityType) entityType).setBillNo("changebillno");
        }
        // A null value means the lookup has not been done on this page yet. When the helper
        // returns null or an empty map nothing is stored, so each later binding repeats the
        // lookup.
        String daterangeitems = this.getPageCache().get("daterangeitems");
        //如果没有获取过，将该单据下配置了变更时间属性范围的字段进行获取
        if (daterangeitems == null) {
            Map<String, List<String>> allDateRangeItems = ChangeModelHelper.getAllDateRangeItems(entityType.getName());
            if (allDateRangeItems != null && allDateRangeItems.size() > 0) {
                this.getPageCache().put("daterangeitems", SerializationUtils.toJsonString(allDateRangeItems));
            }
        }
    }


    /**
     * 新增数据后事件
     * 将各分录行及其子分录行标记为已变更
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // Walks the bill's top-level properties and marks every row of every entry, and the rows
        // of their direct sub-entries, as dirty and business-changed.
        IDataModel bill = getModel();
        for (IDataEntityProperty entityProperty : bill.getDataEntityType().getProperties()) {
            //如果是子分录继续
            if (entityProperty instanceof SubEntryProp) {
                // Sub-entry properties are skipped at bill level; they are handled through each
                // entry row's own properties below, and this test comes before the EntryProp test.
                continue;
            }
            //如果是分录，将分录行及其子分录行设置为已变更
            if (entityProperty instanceof EntryProp) {
                DynamicObjectCollection entrys = (DynamicObjectCollection) bill.getValue(entityProperty.getName());
                for (DynamicObject entry : entrys) {
                    // setDirty(true) runs first, so the dirty flags copied into the
                    // business-change flags two lines later already reflect it.
                    entry.getDataEntityState().setDirty(true);
                    entry.getDataEntityState().setBizChanged(true);
                    entry.getDataEntityState().setBizChangeFlags(entry.getDataEntityState().getDirtyFlags());
                    // Only one level of sub-entry is walked; rows of deeper sub-entries are not
                    // marked.
                    for (IDataEntityProperty subEntityProperty : entry.getDataEntityType().getProperties()) {
                        //子分录也不遍历下级子分录属性了
                        if (subEntityProperty instanceof SubEntryProp) {
                            // Each sub-entry collection is read from the entry row itself, so it
                            // holds only that row's child rows.
                            DynamicObjectCollection subEntrys = entry.getDynamicObjectCollection(subEntityProperty.getName());
                            for (DynamicObject subEntry : subEntrys) {
                                subEntry.getDataEntityState().setDirty(true);
                                subEntry.getDataEntityState().setBizChanged(true);
                                subEntry.getDataEntityState().setBizChangeFlags(subEntry.getDataEntityState().getDirtyFlags());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 数据绑定后事件，根据变更类型设置单据头和分录字段的可修改性
     */
    @Override
    public void afterBindData(EventObject e) {
        // Start time for the performance log lines written at the end of this method.
        long begintime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetBegin：" + new Date(begintime));
        //获取单据下挂载了变更时间范围的属性集合，变更前是禁用的，变更后是可以编辑的
        String daterangeitems = this.getPageCache().get("daterangeitems");
        // Same cache read as in the other handlers; an empty map is used when nothing was stored.
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            allDateRangeItems = (Map<String, List<String>>) (Map<?,?>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }
        //单据实体类型
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        //单据下不需要进行变更修改的属性
        String[] unEnablePropertys = ChangeModelHelper.getUnEnableProperty(dt, allDateRangeItems);
        //单据下需要时刻保持可修改的属性
        String[] enablePropertys = ChangeModelHelper.getEnableProperty(dt, allDateRangeItems);

        // Bill-header fields come from the overloads without an entry key; either call is skipped
        // when the helper returns nothing.
        if (!CommonUtils.isNull(unEnablePropertys)) {
            getView().setEnable(Boolean.FALSE, unEnablePropertys);
        }
        // Fields that must stay editable are enabled after the locked set is applied, so a field
        // in both sets ends up enabled.
        if (!CommonUtils.isNull(enablePropertys)) {
            getView().setEnable(Boolean.TRUE, enablePropertys);
        }
        // Each configured entry is handled separately; its grid control is found by the entry key.
        Map<String, Map<String, String>> result = getXBillEntryAndOp();
        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            String entryEntity = entry.getKey();
            EntryGrid entrygrid = (EntryGrid) getControl(entryEntity);

            // Entries without a grid on the form, or whose grid has no data, are logged and
            // skipped.
            if (entrygrid != null && entrygrid.getEntryData() != null) {
                //实体下变更字段关键信息
                Map<String, String> xBillEntry = result.get(entryEntity);

                //实体下不需要进行变更修改的属性
                String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, entryEntity, allDateRangeItems);
                //实体下需要时刻保持可修改的属性
                String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, entryEntity, allDateRangeItems);

                // Entry data gives the paging state and, when paged, the bounds of the current
                // page.
                EntryData entrydata = entrygrid.getEntryData();
                //判断是否分页
                boolean isSplitPage = entrygrid.isSplitPage();
                //分页数
                int pageCount = entrydata.getPageCount();
                //如果分页了，只更新当前页控件的锁定状态
                if (isSplitPage) {
                    // With paging, only the rows on the current page are set; rows on other pages
                    // get their state from entryGridBindData when their page is bound.
                    if (pageCount > 0) {
                        //当前页起始索引
                        int startIdx = entrydata.getStartIndex();
                        //当前页末端索引
                        int endIdx = entrydata.getEndIndex();
                        // The end index is exclusive; for example, start 50 and end 100 set rows
                        // 50 to 99.
                        for (int i = startIdx; i < endIdx; i++) {
                            //动态取当前分录的变更类型值
                            String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), i);
                            if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                            } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                            }
                        }
                    }
                    //如果不分页了则获取当前加载Model中的实体 根据变更类型给锁定状态
                } else {
                    // Without paging, each loaded row from index 0 to the array length minus one
                    // is handled, using its position as the model row index.
                    if (entrydata.getDataEntitys() != null) {
                        DynamicObject[] dynamicObjects = entrydata.getDataEntitys();
                        if (dynamicObjects.length > 0) {
                            for (int i = 0; i < dynamicObjects.length; i++) {
                                //动态取当前分录的变更类型值
                                String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), i);
                                if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                    getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                    getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                                } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                    getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                    getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                                }
                            }
                        }
                    }
                }

                // Logs the entry key with its page count after each entry is done.
                logger.info("变更调优----afterbindata...........entry： " + entryEntity + "pagerowcount:" + pageCount);
            } else {
                // Configured entries whose grid is missing are only logged.
                logger.info("I can't find the entry that name's  " + entryEntity);
            }
        }
        // End time; the elapsed milliseconds are logged with the start and end times.
        long endtime = System.currentTimeMillis();
        logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetEnd ：" + new Date(endtime));
        logger.info("BizChangePerformance----Function(afterBindData)EntryEditedSetUseTime ：" + (endtime - begintime) + " ms");
    }


    /**
     * Re-applies field locking when a row is clicked: the clicked row in its own grid and, for
     * each sub-entry grid under it, its current page or all loaded rows.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

        int row = evt.getRow();
        // Clicks with no row index (row -1) or from a source that is not a grid do nothing.
        if (evt.getSource() instanceof EntryGrid && row > -1) {
            EntryGrid entrygrid = (EntryGrid) evt.getSource();
            String clickEntryKey = entrygrid.getKey();

            // The list holds the clicked grid's key first and then the keys of its sub-entry
            // grids, and each key is checked against the configuration.
            List<String> clickEntryAndSubList = new ArrayList<String>();
            clickEntryAndSubList.add(clickEntryKey);
            List<String> subEntryGrids = entrygrid.getSubEntryGrids();
            if (subEntryGrids != null) {
                clickEntryAndSubList.addAll(subEntryGrids);
            }
            //XBILL下动态实体控制标识
            Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();
            //获取单据下挂载了变更时间范围的属性集合，变更前是禁用的，变更后是可以编辑的
            String daterangeitems = this.getPageCache().get("daterangeitems");
            Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
            if (StringUtils.isNotBlank(daterangeitems)) {
                allDateRangeItems = (Map<String, List<String>>) (Map<?,?>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
            }
            for (String entryKey : clickEntryAndSubList) {
                // Sub-entries that are not in the change model's configuration are logged and
                // skipped.
                if (!xBillEntrys.containsKey(entryKey)) {
                    logger.info("ChangeModel's plugin hasn't registed the subentry that name's  " + entryKey);
                    continue;
                }

                Map<String, String> xBillEntry = xBillEntrys.get(entryKey);

                //实体下不需要进行变更修改的属性
                String[] unEnableEntryPropertys = ChangeModelHelper.getUnEnableProperty(dt, entryKey, allDateRangeItems);
                //实体下需要时刻保持可修改的属性
                String[] enableEntryProperrtys = ChangeModelHelper.getEnableProperty(dt, entryKey, allDateRangeItems);
                // Only the clicked grid uses the clicked row index; sub-entry grids are walked row
                // by row below.
                if (entryKey.equals(clickEntryKey)) {
                    //动态取当前分录的变更类型值
                    String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), row);
                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                        getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
                        getView().setEnable(Boolean.TRUE, row, enableEntryProperrtys);
                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                        getView().setEnable(Boolean.FALSE, row, unEnableEntryPropertys);
                        getView().setEnable(Boolean.FALSE, row, enableEntryProperrtys);
                    }
                } else {
                    // Sub-entry grids are found by key like the main grids; a missing grid or
                    // missing data is logged.
                    EntryGrid subEntrygrid = (EntryGrid) getControl(entryKey);
                    if (subEntrygrid != null && subEntrygrid.getEntryData() != null) {
                        EntryData subEntryData = subEntrygrid.getEntryData();
                        //判断是否分页
                        boolean isSplitPage = subEntrygrid.isSplitPage();
                        //分页数
                        int pageCount = subEntryData.getPageCount();
                        //如果分页了，只更新当前页控件的锁定状态
                        if (isSplitPage) {
                            // A paged sub-entry grid with no pages gets no row changes.
                            if (pageCount > 0) {
                                //当前页起始索引
                                int startIdx = subEntryData.getStartIndex();
                                //当前页末端索引
                                int endIdx = subEntryData.getEndIndex();
                                // As in afterBindData, the end index is exclusive, so only the
                                // rows of the current page are updated.
                                for (int i = startIdx; i < endIdx; i++) {
                                    //动态取当前分录的变更类型值
                                    String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), i);
                                    if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                        getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                        getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                                    } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                        getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                        getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                                    }
                                }
                            }
                            //如果不分页了则获取当前加载Model中的实体 根据变更类型给锁定状态
                        } else {
                            if (subEntryData.getDataEntitys() != null) {
                                DynamicObject[] dynamicObjects = subEntryData.getDataEntitys();
                                if (dynamicObjects.length > 0) {
                                    // A sub-entry grid without paging is walked from index 0 over
                                    // the loaded rows.
                                    for (int i = 0; i < dynamicObjects.length; i++) {
                                        //动态取当前分录的变更类型值
                                        String changeType = (String) getModel().getValue(xBillEntry.get("changetype"), i);
                                        if (ChangeTypeEnum.UPDATE.getValue().equals(changeType)) {
                                            getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                            getView().setEnable(Boolean.TRUE, i, enableEntryProperrtys);
                                        } else if (ChangeTypeEnum.CANCEL.getValue().equals(changeType)) {
                                            getView().setEnable(Boolean.FALSE, i, unEnableEntryPropertys);
                                            getView().setEnable(Boolean.FALSE, i, enableEntryProperrtys);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        logger.info("I can't find the entry that name's  " + entryKey);
                    }
                }
            }
        }
    }

    /**
     * 增行事件
     * 动态获取XBILLChange配置好的关键实体
     * 改变新增行的变更状态，如果需要，锁定字段内容
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs evt) {
        //业务单据
        IDataModel xBill = getModel();
        //实体表名称
        String entryEntity = evt.getEntryProp().getName();
        //实体下变更字段关键信息
        Map<String, String> xBillEntry = getXBillEntryAndOp().get(entryEntity);
        //未配置当前实体则不处理
        if (xBillEntry == null) {
            // Rows added to an entry that is not in the configuration keep the framework's
            // defaults.
            return;
        }

        // Each new row gets change type ADDNEW and a new global id, written both to the row id and
        // to the source-id field, so a new row's source id equals its own id.
        RowDataEntity[] rowDataEntitys = evt.getRowDataEntities();
        //设置新增行默认变更类型
        for (RowDataEntity rowDataEntity : rowDataEntitys) {
            int rowindex = rowDataEntity.getRowIndex();
            xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.ADDNEW.getValue(), rowindex);
            //设置新增分录行ID信息
            long id = DBServiceHelper.genGlobalLongId();
            xBill.setValue(entryEntity + ".id", id, rowindex);
            xBill.setValue(xBillEntry.get("srcid"), id, rowindex);
        }
        // The configuration is looked up again; the change-type key read here is the same one held
        // in xBillEntry.
        Map<String, Map<String, String>> result = getXBillEntryAndOp();
        String changeType = result.get(entryEntity).get("changetype");
        //单据实体类型
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
        // Date-range items come from the page cache, as in the other handlers.
        String daterangeitems = this.getPageCache().get("daterangeitems");
        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
        if (StringUtils.isNotBlank(daterangeitems)) {
            allDateRangeItems = (Map<String, List<String>>) (Map<?,?>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
        }
        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, entryEntity, allDateRangeItems);
        String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, entryEntity, allDateRangeItems);
        // All rows of the entry are re-checked, not only the added ones, because an added row can
        // change row positions. For example, rows 0 and 1 are UPDATE and a row is added: rows 0
        // and 1 are locked again, and the new ADDNEW row is not touched.
        int rowCount = getModel().getEntryRowCount(entryEntity);
        for (int i = 0; i < rowCount; i++) {
            // Only UPDATE rows are re-locked here; CANCEL and ADDNEW rows are left as they are.
            if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(changeType, i))) {
                if (!CommonUtils.isNull(unEnableProperty)) {
                    getView().setEnable(Boolean.FALSE, i, unEnableProperty);
                }
                if (!CommonUtils.isNull(enableProperty)) {
                    getView().setEnable(Boolean.TRUE, i, enableProperty);
                }
            }
        }
    }

    /**
     * 删行事件
     * 动态获取XBILLChange配置好的关键实体、字段信息
     * 所选行变更方式不一致时取消删除
     * 修改或取消状态的行不删除，改为取消状态，同时该实体下属性全部锁定
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs evt) {
        //业务单据
        IDataModel xBill = getModel();
        //实体表名称
        String entryEntity = evt.getEntryProp().getName();

        // The entity type supplies every property of the entry, so cancelled rows can be fully
        // locked.
        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();

        //实体下变更字段关键信息
        Map<String, String> xBillEntry = getXBillEntryAndOp().get(entryEntity);
        // Deletes on entries that are not configured go ahead unchanged.
        if (xBillEntry == null) {
            return;
        }

        //该实体下所有属性集合
        String[] allEntryProperties = ChangeModelHelper.getProperty4Entry(dt, entryEntity);
        // Collects the distinct change types of the selected rows; for example, UPDATE, UPDATE and
        // ADDNEW give two values, so the delete is cancelled. A blank change type counts as its
        // own value.
        Set<Object> changeTypeNumber = new HashSet<>(8);
        for (int curRow : evt.getRowIndexs()) {
            changeTypeNumber.add(xBill.getValue(xBillEntry.get("changetype"), curRow));
        }
        if (changeTypeNumber.size() > 1) {
            // The flag hides the tip for one mixed delete only and is cleared at once.
            if ("true".equals(getPageCache().get(DELETEROWNOTSHOWMSG))) {
                getPageCache().remove(DELETEROWNOTSHOWMSG);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请选择变更方式相同的分录行。", "XBillChangePlugin_2", "mpscmm-msbd-changemodel", new Object[0]));
            }
            // Mixed selections cancel the whole delete, so no row is removed or changed.
            evt.setCancel(true);
            return;
        }

        // All selected rows now share one change type. If it is UPDATE or CANCEL, every row
        // becomes CANCEL, its fields are locked and the delete is cancelled; otherwise, for
        // example with ADDNEW rows, the rows really are deleted.
        for (int curRow : evt.getRowIndexs()) {
            //修改或取消状态的行不真正删除，只标记为取消
            if (ChangeTypeEnum.UPDATE.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow)) || ChangeTypeEnum.CANCEL.getValue().equals(xBill.getValue(xBillEntry.get("changetype"), curRow))) {
                // A row that is already CANCEL is set to CANCEL again and locked again, so
                // deleting it a second time never removes it.
                xBill.setValue(xBillEntry.get("changetype"), ChangeTypeEnum.CANCEL.getValue(), curRow);
                getView().setEnable(Boolean.FALSE, curRow, allEntryProperties);
                evt.setCancel(true);
            }
        }
    }

    /**
     * 为配置的分录注册数据绑定、行点击和工具栏点击监听
     */
    @Override
    public void registerListener(EventObject e) {
        // Each configured entry whose control is a grid gets the data-bind and row-click
        // listeners, and its configured toolbar gets the item-click listener.
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();

        for (Map.Entry<String, Map<String, String>> entry : xBillEntrys.entrySet()) {
            String entryEntity = entry.getKey();
            Control entryGrid = getView().getControl(entryEntity);
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                ((EntryGrid) entryGrid).addDataBindListener(this);
                ((EntryGrid) entryGrid).addRowClickListener(this);
                // The toolbar key comes from the entry map; the fallback configuration uses
                // "tbmainentry".
                this.addItemClickListeners(entry.getValue().get("entry_toolbar"));
            }
        }
    }

    /**
     * 为配置的分录注册数据绑定监听
     */
    @Override
    public void initialize() {
        // Adds the data-bind listener to each configured grid; registerListener also adds the
        // row-click and toolbar listeners.
        Map<String, Map<String, String>> xBillEntrys = getXBillEntryAndOp();

        for (Map.Entry<String, Map<String, String>> entry : xBillEntrys.entrySet()) {
            String entryEntity = entry.getKey();
            Control entryGrid = getView().getControl(entryEntity);
            if (entryGrid != null && entryGrid instanceof EntryGrid) {
                ((EntryGrid) entryGrid).addDataBindListener(this);
            }
        }
    }

    /**
     * 点击前事件
     * 修改行、删除行按钮点击时，未选中分录行则提示并取消
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Checks the modify and delete buttons of each configured entry. If a key matches more
        // than one entry, each of their grids is checked.
        super.beforeItemClick(evt);
        String evtItemKey = evt.getItemKey();
        Map<String, Map<String, String>> result = getXBillEntryAndOp();

        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            // Delete is checked here as well as modify, so a click with no selected row is
            // cancelled before any row handling.
            if (evtItemKey.equals(entry.getValue().get("btn_modify")) || evt.getItemKey().equals(entry.getValue().get("btn_delete"))) {
                String entryEntity = entry.getKey();
                Control entryGrid = getView().getControl(entryEntity);
                if (entryGrid != null && entryGrid instanceof EntryGrid) {
                    //未选中分录行时提示并取消
                    int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
                    // An empty selection shows the tip and cancels the click, so itemClick and the
                    // delete do not run.
                    if (selectRows.length <= 0) {
                        getView().showTipNotification(ResManager.loadKDString("请先选择分录行。", "XBillChangePlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                        evt.setCancel(true);
                    }
                }
            }
        }

    }

    /**
     * 单击事件
     * 修改行按钮：将所选的非新增、非修改行设置为修改状态并设置锁定状态，
     * 如果所选行中没有可修改的行则提示
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        // Only the modify button is handled here; deleting is handled in beforeDeleteRow.
        Map<String, Map<String, String>> result = getXBillEntryAndOp();
        //业务单据
        IDataModel xBill = getModel();

        for (Map.Entry<String, Map<String, String>> entry : result.entrySet()) {
            if (evt.getItemKey().equals(entry.getValue().get("btn_modify"))) {
                String entryEntity = entry.getKey();
                Control entryGrid = getView().getControl(entryEntity);
                if (entryGrid != null && entryGrid instanceof EntryGrid) {
                    int[] selectRows = ((EntryGrid) entryGrid).getSelectRows();
                    if (selectRows.length > 0) {
                        //如果没有符合条件的行，不可以进行修改，此标记位控制
                        boolean nocanmodidataflag = true;
                        IDataEntityType dt = getModel().getDataEntity().getDataEntityType();
                        String daterangeitems = this.getPageCache().get("daterangeitems");
                        Map<String, List<String>> allDateRangeItems = new HashMap<>(8);
                        if (StringUtils.isNotBlank(daterangeitems)) {
                            allDateRangeItems = (Map<String, List<String>>) (Map<?,?>) SerializationUtils.fromJsonString(daterangeitems, Map.class);
                        }
                        //实体下不需要进行变更修改的属性
                        String[] unEnableProperty = ChangeModelHelper.getUnEnableProperty(dt, entryEntity, allDateRangeItems);
                        //实体下需要时刻保持可修改的属性
                        String[] enableProperty = ChangeModelHelper.getEnableProperty(dt, entryEntity, allDateRangeItems);
                        // Rows that are ADDNEW or already UPDATE are skipped; any other row, such
                        // as CANCEL or blank, becomes UPDATE and is locked. For example, selecting
                        // rows of types ADDNEW and UPDATE changes nothing, and the tip is shown.
                        for (int selectRow : selectRows) {
                            //新增行或之前修改过的行不进行处理
                            if (!ChangeTypeEnum.ADDNEW.getValue().equals(getModel().getValue(result.get(entryEntity).get("changetype"), selectRow)) &&
                                    !ChangeTypeEnum.UPDATE.getValue().equals(getModel().getValue(result.get(entryEntity).get("changetype"), selectRow))) {
                                xBill.setValue(result.get(entryEntity).get("changetype"), ChangeTypeEnum.UPDATE.getValue(), selectRow);
                                //给与不同控件的属性进行不同的锁定状态
                                getView().setEnable(Boolean.FALSE, selectRow, unEnableProperty);
                                //单据下需要保持始终可编辑的属性设置
                                getView().setEnable(Boolean.TRUE, selectRow, enableProperty);
                                //已有行被设为修改状态
                                nocanmodidataflag = false;
                            }
                        }
                        // The tip is shown only for this entry, and the return ends the handler,
                        // so later configured entries are not checked.
                        if (nocanmodidataflag) {
                            getView().showTipNotification(ResManager.loadKDString("请选择变更方式为“取消”状态的分录行进行修改操作。", "XBillChangePlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                            return;
                        }
                    }
                }

            }
        }
    }

    /**
     * 操作执行前事件
     * 保存、提交、审核等操作前检查变更方案，并传递是否启用变更履历的参数
     * 查看变更履历和变更日志
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Save-like operations are stopped when no change model is enabled; the two view
        // operations below open the change resume or the change log.
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String xBillEntity = getModel().getDataEntityType().getName();

        // Save, submit, unsubmit, audit, unaudit and bizvalid all pass the same check and get the
        // same resume parameter.
        switch (operate.getOperateKey()) {
            case "save":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "bizvalid":
                //检查变更方案
                DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
                // Cancelling ends the case at once, so no resume parameter is set for the
                // cancelled operation.
                if (changeModel == null) {
                    getView().showTipNotification(ResManager.loadKDString("当前单据没有启用的变更方案，请联系开发服务人员维护变更方案数据。", "SrcBillBizChangeOpValidator_2", "mpscmm-msbd-changemodel", new Object[0]));
                    args.setCancel(true);
                    break;
                }
                //取得是否启用变更履历，未设置时默认启用，并传给操作
                FormShowParameter showParameter = getView().getFormShowParameter();
                String enableChangeResume = (String) showParameter.getCustomParam(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                if (CommonUtils.isNull(enableChangeResume)) {
                    enableChangeResume = getPageCache().get(ChangeResumeFormConst.ENABLE_CHANGERESUME);
                    if (CommonUtils.isNull(enableChangeResume)) {
                        enableChangeResume = "true";
                        getPageCache().put(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                    }
                }
                // The flag goes to the operation as a variable under the same key, so the
                // operation can read it.
                operate.getOption().setVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, enableChangeResume);
                break;
            default:
                break;
        }
        // The bill id is read for every operation; the resume and log branches below run only when
        // it is not null.
        Long xBillID = (Long) getModel().getValue("id");
        //查看变更履历
        if (xBillID != null && "bizchangeresume".equals(operate.getOperateKey())) {
            // The resume record is matched by this bill's id and must have a nonzero change
            // number.
            QFilter qFilter = new QFilter("xbillid", "=", xBillID);
            QFilter qFilter2 = new QFilter("currentchangenumber", "!=", 0);
            DynamicObject changerecord = BusinessDataServiceHelper.loadSingleFromCache("msbd_changeresume", new QFilter[]{qFilter, qFilter2});
            if (changerecord != null) {
                // The resume opens in a new main tab in view status, with the source bill id and
                // number and this bill's id as parameters.
                FormShowParameter changeResume = new FormShowParameter();
                changeResume.setFormId("msbd_changeresumeform");
                //变更后的内容显示
                changeResume.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                //变更履历只提供查阅
                changeResume.setStatus(OperationStatus.VIEW);
                changeResume.setCustomParam("srcbillid", changerecord.get("srcbillid"));
                changeResume.setCustomParam("srcbillno", changerecord.get("srcbillno"));
                changeResume.setCustomParam("xbillid", xBillID);
                getView().showForm(changeResume);
            } else {
                // With no matching record, a tip is shown and the operation is cancelled.
                getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录变更履历信息。", "XBillChangeListPlugin_2", "mpscmm-msbd-changemodel", new Object[0]));
                args.setCancel(true);
            }
        } else if(xBillID != null && "bizchangelog".equals(operate.getOperateKey())) {
            QFilter qf = new QFilter("xbillid", "=", xBillID);
            // The log entity defaults to "plat_xbilllog" and is replaced by the primary key of the
            // change model's xbilllog reference when one is set.
            String XBillLogEntityKey = "plat_xbilllog";
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(xBillEntity);
            if (null != changeModel && null != changeModel.getDynamicObject("xbilllog")) {
                XBillLogEntityKey = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
            }
            DynamicObject xPurOrderBillLog = BusinessDataServiceHelper.loadSingleFromCache(XBillLogEntityKey,new QFilter[]{qf});
            if (xPurOrderBillLog != null) {
                String xMDJson = xPurOrderBillLog.getString("xmdjson_tag");
                // A log record with no JSON opens nothing and the operation is not cancelled.
                if (xMDJson != null) {
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("plat_xbilllogshow");
                    fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    fsp.setCustomParam("mdlog", xMDJson);
                    getView().showForm(fsp);
                }
            } else {
                // With no log record, a tip is shown and the operation is cancelled.
                getView().showTipNotification(ResManager.loadKDString("没有实际录入变更数据，暂未记录日志。", "XBillChangeListPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 操作后事件
     * 审核成功后，如果变更方案为自动更新，执行bizvalid操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Runs only after an audit that succeeded.
        if ("audit".equalsIgnoreCase(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            // The change model is looked up by the operation's entity id, not by the model's
            // entity type name.
            DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(operate.getEntityId());
            //如果策略是自动更新，直接对业务单据执行bizvalid操作
            if (changeModel != null && "auto".equals(changeModel.getString("updatetype"))) {
                // With an "auto" update type, bizvalid is started right away; it passes through
                // beforeDoOperation, so the change-model check and the resume flag apply to it as
                // well.
                getView().invokeOperation("bizvalid");
            }
        }
    }
}
