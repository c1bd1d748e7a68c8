/*
 * Drives the editing form of a change-model bill, where a user picks a source bill, a change type
 * (change, revise or batch change) and a change or batch change bill, then maintains field
 * mappings, revisable fields, validation rules, plugins, custom parameters, a write-back condition
 * and an area filter. registerListener routes F7 lookups, text-field clicks, toolbar items, a
 * hyperlink and validation-row clicks to the handlers here. Pickers open as modal forms, and their
 * results come back through closedCallBack, matched on the action id given when each form was
 * opened. Every handler shares state only through the data model, and several callbacks write to
 * whichever entry row is current when the dialog closes. Whitelist and blacklist records keyed by
 * the source bill decide which rows may be changed, revised or written back.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.sbd.business.helper.EntityParseHelper;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTreeBuildParameter;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ReviseHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.CheckTimeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.ValidTimeEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.pojo.MethodParameter;
import kd.mpscmm.msbd.common.utils.CommonUtils;

import org.apache.commons.lang.ArrayUtils;

/**
 * <p>
 * 变更模型单据
 */
public class ChangeModelPlugin extends AbstractFormPlugin
        implements BeforeF7SelectListener, ItemClickListener, HyperLinkClickListener, RowClickEventListener {
    /**
     * Keys of toolbars, and of items on them, that registerListener binds so their clicks reach
     * beforeItemClick and itemClick.
     */
    private static final String TOOBARAP = "toobarap";
    /**
     * Form that shows a serialized field tree and returns the picked field key as a string;
     * showFieldTreeForm opens it for source, target and revise fields.
     */
    private static final String FORMID_SELECTFIELD = "botp_selectfield";//选择字段界面标识
    private static final String FORMID_REGISETERPLUGIN = "ide_registerplugin";//注册插件界面标识
    /**
     * Custom parameter key for a TreeNode serialized to JSON, used both by the field picker form
     * and by the msbd_condition form opened for the write-back condition.
     */
    private static final String CUSTPARAM_TREENODES = "treenodes";//自定义参数-字段树节点
    private static final String TBAR_MAPPINGENTITY = "tbar_mappingentity";//字段映射按钮
    private static final String BTN_AUTOMATCHFIELD = "btn_automatchfield";//自动匹配按钮
    private static final String TBAR_PLUGIN = "tbar_plugin";//插件工具栏
    /**
     * Plugin-entry toolbar items handled in itemClick; the JS item only shows a tip, while the add
     * and modify items open the plugin registration form.
     */
    public static final String BARADDPLUGIN = "baraddplugin";//新增类插件
    public static final String BARADDJSPLUGIN = "baraddjsplugin";//新增js插件
    public static final String BARMODIFYPLUGIN = "barmodifyplugin";//修改插件
    public static final String BARDELPLUGIN = "bardelplugin";//删除插件
    public static final String BARUPPLUGIN = "barupplugin";//上移插件
    public static final String BARDOWNPLUGIN = "bardownplugin";//下移插件
    /**
     * Toolbars for the validation entry, custom parameters and revisable fields, all passed to
     * addItemClickListeners.
     */
    public static final String TBAR_VALID = "tbar_validcondition";//校验工具栏
    public static final String TBAR_CUSPARM = "tbar_cusparm";//自定义参数工具栏
    public static final String TBAR_REVISENTITY = "tbar_revisentity";//可修改字段维护工具栏
    /**
     * Toolbar item keys: the add-revise-row and new-mapping-row items are only checked in
     * beforeItemClick, and the refresh item rebuilds the revise entry in itemClick.
     */
    public static final String ADDREVISENTRY = "addrevisentry";
    public static final String REFRESHRENTRY = "refreshrentry";
    public static final String NEWMAPPINGENTRY = "newmappingentry";
    public static final String DELETEMAPPINGENTRY = "deletemappingentry";


    /**
     * Keys of the Map exchanged with the plugin registration form; Enabled and Description are
     * also read from the validation rule JSON in propertyChanged and afterBindData.
     */
    private static final String PLUGINPARAM_CLASSNAME = "ClassName";//插件类名
    private static final String PLUGINPARAM_DESCRIPTION = "Description";//插件描述
    private static final String PLUGINPARAM_ENABLED = "Enabled";//插件是否启用
    /**
     * Close-callback action ids; each one selects a case in closedCallBack, so a picker's result
     * is routed by the id given when it was opened.
     */
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";//选择源字段
    private static final String CALLBACK_REVISEFIELD = "revisefieldcallback";
    private static final String CALLBACK_ADDPLUGIN = "addplugincallback";
    private static final String CALLBACK_MODIFYPLUGIN = "modifyplugincallback";
    /**
     * Custom parameters passed to the plugin registration form when an existing plugin row is
     * edited.
     */
    private static final String CUSTPARAM_ROWKEY = "rowKey";
    private static final String CUSTPARAM_PLUGIN = "plugin";

    //校验
    private static final String FORM_VALIDEDIT = "plat_validationedit";//画面标识
    private static final String CALLBACK_NEWVALID = "newValidCallBack";//新增校验
    private static final String CALLBACK_EDITVALID = "editValidCallBack";//修改校验

    /**
     * Action id for picking a target field from the batch change bill.
     */
    private static final String CALLBACK_TARGETFIELD = "targetfieldcallback";

    /**
     * Reacts to header and entry field edits by clearing or rebuilding the data that depends on
     * them; each ChangeData is handled in turn, and entries that CommonUtils.isRealChanged rejects
     * are skipped.
     */
    @Override
    public void propertyChanged(final PropertyChangedArgs e) {
        final String fieldName = e.getProperty().getName();
        final ChangeData[] valueSet = e.getChangeSet();
        for (int i = 0; i < valueSet.length; i++) {
            if (!CommonUtils.isRealChanged(valueSet[i])) {
                continue;
            }
            final Object newValue = valueSet[i].getNewValue();
            // Same model as getModel(); both references are used in the branches below.
            IDataModel model = this.getView().getModel();

            switch (fieldName) {
                // A new change bill invalidates the mappings and validations built from the old
                // one; xbilltype is nulled only on bill-type rows that already have a srcbilltype,
                // and other rows are left as they are.
                case "xbill":
                    getModel().deleteEntryData("mappingentity");
                    getModel().deleteEntryData("validentity");
                    int entryRowCount = model.getEntryRowCount("billtypeentity");
                    for (int j = 0; j < entryRowCount; j++) {
                        DynamicObject srcBillType = (DynamicObject) model.getValue("srcbilltype", j);
                        if (srcBillType != null) {
                            model.setValue("xbilltype", null, j);
                        }
                    }
                    // A return here leaves the whole method, so any change entries after this one
                    // in the set are not processed.
                    if (newValue == null) {//如果变更单为null，不需要往下执行
                        return;
                    }
                    Object srcBill = model.getValue("srcbill");
                    // The tip is only a warning; the mapping rows are still built from the new
                    // change bill even when no source bill is selected.
                    if (CommonUtils.isNull(srcBill)) {
                        this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请先选择变更单据。",
                                "ChangeModelPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                    }
                    // The change bill's primary key is its entity number, which
                    // createMappingEntity uses to read metadata and fill one mapping row per
                    // field.
                    createMappingEntity((String) ((DynamicObject) newValue).getPkValue());
                    break;
                // The combo option lists are rebuilt first so the validoptype and updatetype
                // values set below are among the offered items; clearDatas then wipes everything
                // tied to the old type.
                case "changetype":
                    setChaneComboItems();
                    //清空已维护的数据
                    clearDatas();
                    // The updatetype branch further down maps only AUTO, MANUAL and SAVE, so a
                    // REVISE update type leaves validoptype at REVISEVALID as set here.
                    if (BillChangeTypeEnum.REVISE.getValue().equals(newValue)) {
                        //变更类型，更新类型，校验时机
                        getModel().setValue("validoptype", CheckTimeEnum.REVISEVALID.getValue());
                        getModel().setValue("updatetype", ValidTimeEnum.REVISE.getValue());
                        // Revisable rows come from the source bill's whitelist, so they can only
                        // be built once a source bill exists; clearDatas has just emptied the
                        // entry, so no rows are duplicated.
                        if (getModel().getValue("srcbill") != null) {
                            //生成可修订字段行
                            createReviseEntry();
                            setReviseFieldEnable();
                        }
                    } else {

                        getModel().setValue("validoptype", CheckTimeEnum.BIZVALID.getValue());
                        getModel().setValue("updatetype", ValidTimeEnum.MANUAL.getValue());
                    }
                    //操作列的删除值的可见性
                    setRowCancelVisible();
                    break;
                // A new source bill resets all dependent data and rebuilds the area filter columns
                // (inside clearDatas) before the row-cancel visibility is worked out for the new
                // bill.
                case "srcbill":
                    clearDatas();
                    setRowCancelVisible();
                    if (!CommonUtils.isNull(newValue)) {
                        String changeType = (String) this.getModel().getValue("changetype");
                        if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                            //变更单源单改变，自动插入或者刷新可编辑的行
                            createReviseEntry();
                            setReviseFieldEnable();
                        }
                    }
                    break;
                // Mapping rows point at fields of the previous batch change bill, so they are
                // dropped whenever the batch change bill changes.
                case "batchxbill":
                    DynamicObjectCollection entryEntity = getModel().getEntryEntity("mappingentity");
                    // 判断表体是否有数据，有则清空表体
                    if (entryEntity != null && entryEntity.size() > 0) {
                        getModel().deleteEntryData("mappingentity");
                    }
                    break;
                // Keeps the check timing consistent with the update type: AUTO gives the
                // comma-joined value of AUDIT and BIZVALID (a multi-select value), MANUAL gives
                // BIZVALID, SAVE gives REVISESAVE, and any other value leaves validoptype
                // untouched.
                case "updatetype":
                    if (ValidTimeEnum.AUTO.getValue().equals(newValue)) {
                        getModel().setValue("validoptype", CheckTimeEnum.AUDIT.getValue() + "," + CheckTimeEnum.BIZVALID.getValue());
                    } else if (ValidTimeEnum.MANUAL.getValue().equals(newValue)) {
                        getModel().setValue("validoptype", CheckTimeEnum.BIZVALID.getValue());
                    } else if (ValidTimeEnum.SAVE.getValue().equals(newValue)) {
                        getModel().setValue("validoptype", CheckTimeEnum.REVISESAVE.getValue());
                    }
                    break;
                // Keeps the stored rule JSON in step with the row checkbox: the row's JSON is
                // parsed to a Map, its Enabled key is replaced by the new Boolean and it is
                // written back, so a reopened edit form sees the same enabled state.
                case "isenable":
                    if (newValue instanceof Boolean && this.getModel().getValue("validconditionjson_tag", valueSet[i].getRowIndex()) != null) {
                        String validjson = (String) this.getModel().getValue("validconditionjson_tag", valueSet[i].getRowIndex());
                        final Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString(validjson, Map.class);
                        rule.put(PLUGINPARAM_ENABLED, newValue);
                        this.getModel().setValue("validconditionjson_tag", SerializationUtils.toJsonString(rule), valueSet[i].getRowIndex());
                    }
                    break;
                // Clearing the displayed caption also clears the stored key on the same row, so a
                // row never keeps a key without a visible name; the revise and target branches
                // below follow the same rule.
                case "sourcefieldname":
                    if(CommonUtils.isNull(newValue)) {
                        getModel().setValue("sourcefield", null, valueSet[i].getRowIndex());
                    }
                    break;
                case "revisefieldname":
                    if(CommonUtils.isNull(newValue)) {
                        getModel().setValue("revisefield", null, valueSet[i].getRowIndex());
                    }
                    break;
                // The revise-log flag simply mirrors the canrevise checkbox on the same row.
                case "canrevise":
                    getModel().setValue("canreviselog", newValue, valueSet[i].getRowIndex());
                    break;
                // The write-back condition is a header field; clearing its display text drops the
                // stored condition JSON as well.
                case "wbcondition":
                    if(CommonUtils.isNull(newValue)) {
                        getModel().setValue("wbconditionjson_tag", null);
                    }
                    break;
                case "targetfieldname":
                    if(CommonUtils.isNull(newValue)) {
                        getModel().setValue("targetfield", null, valueSet[i].getRowIndex());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Appends one revisefields row per whitelisted field of the source bill whose canrevise flag
     * is true and whose fieldid is not empty. The whitelist record is the msbd_changewhitelist
     * entry of type WHITELIST whose changebill is the source bill. Rows are not checked against
     * existing ones, so callers empty the entry first; refreshReviseEntry is the merging variant.
     */
    private void createReviseEntry() {
        DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
        if (srcBill != null) {
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
            DynamicObject whiteFields = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist",
                    new QFilter[]{q1, q2});
            // The source bill's primary key doubles as its entity number, so it gives the metadata
            // used to build full captions.
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());
            if (whiteFields != null) {
                DynamicObjectCollection entrys = whiteFields.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if(StringUtils.isNotEmpty(fieldId)) {
                            int rowIndex = getModel().createNewEntryRow("revisefields");
                            getModel().setValue("revisefield", fieldId, rowIndex);
                            // If the helper returns an empty caption, the row keeps the key but no
                            // visible name.
                            String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, fieldId);
                            if(StringUtils.isNotEmpty(fieldFullName)) {
                                getModel().setValue("revisefieldname", fieldFullName, rowIndex);
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Reconciles existing revise rows with the current whitelist instead of rebuilding them.
     * Example: whitelisted {a, b, c} and rows [a, d with canrevise true] gives d canrevise false
     * (the row stays), a untouched, and new rows b and c appended in hash-set order. With no
     * whitelist record the set is empty, so every checked row is unchecked.
     */
    private void refreshReviseEntry() {
        DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
        if (srcBill != null) {
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
            DynamicObject whiteFields = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist",
                    new QFilter[]{q1, q2});
            MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());
            Set<String> fields = new HashSet<>(8);
            if (whiteFields != null) {
                DynamicObjectCollection entrys = whiteFields.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if(StringUtils.isNotEmpty(fieldId)) {
                            fields.add(fieldId);
                        }
                    }
                }
            }
            // Each key already present is removed from the set, so only fields with no row are
            // left for appending afterwards; rows with a blank key are skipped.
            int rowCount = getModel().getEntryRowCount("revisefields");
            for (int i = 0; i < rowCount; i ++) {
                String field = (String) getModel().getValue("revisefield", i);
                Boolean canRevise = (Boolean) getModel().getValue("canrevise", i);
                if(StringUtils.isNotBlank(field)) {
                    if(!fields.contains(field) && Boolean.TRUE.equals(canRevise)) {
                        getModel().setValue("canrevise", false, i);
                    }
                    fields.remove(field);
                }
            }
            if (fields.size() > 0) {
                for (String field : fields) {
                    int rowIndex = getModel().createNewEntryRow("revisefields");
                    getModel().setValue("revisefield", field, rowIndex);
                    String fieldFullName = EntityParseHelper.buildPropFullCaption(entityType, field);
                    if(StringUtils.isNotEmpty(fieldFullName)) {
                        getModel().setValue("revisefieldname", fieldFullName, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * Resets every value that depends on the source bill or change type: header selections, the
     * write-back condition, the area condition and five entries. It then resets the area filter
     * grid to an empty condition and rebuilds its columns for the current source bill, or clears
     * them when there is none. The filter part repeats setFilterGrid, plus the condition reset and
     * a view refresh in the empty case.
     */
    private void clearDatas() {
        getModel().setValue("xbill", null);
        getModel().setValue("batchxbill", null);
        getModel().setValue("mul_areaconditiondesc", null);
        getModel().setValue("areaconditionjson_tag", null);
        getModel().setValue("iswriteback", false);
        getModel().setValue("wbcondition", null);
        getModel().setValue("wbconditionjson_tag", null);
        // Each entry is deleted only if the model returns a collection for it.
        if (getModel().getEntryEntity("pluginentity") != null) {
            getModel().deleteEntryData("pluginentity");
        }
        if (getModel().getEntryEntity("billtypeentity") != null) {
            getModel().deleteEntryData("billtypeentity");
        }

        if (getModel().getEntryEntity("revisefields") != null) {
            getModel().deleteEntryData("revisefields");
        }
        if (getModel().getEntryEntity("mappingentity") != null) {
            getModel().deleteEntryData("mappingentity");
        }
        if (getModel().getEntryEntity("validentity") != null) {
            getModel().deleteEntryData("validentity");
        }

        // Without resetting the grid, an old filter built on the previous source bill's columns
        // would stay visible and be saved by beforeDoOperation.
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("areafilter");
        FilterCondition condition = new FilterCondition();
        filterGrid.SetValue(condition);
        final DynamicObject srcBillObj = (DynamicObject) this.getModel().getValue("srcbill");
        if (srcBillObj == null) {
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(Collections.emptyList());
            this.getView().updateView("areafilter");
            return;
        }
        // The grid is first bound to the primary key, then rebound to the metadata name when that
        // name is not blank.
        String srcbill = (String) srcBillObj.getPkValue();
        filterGrid.setEntityNumber(srcbill);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
        String entityNumber = dataEntityType.getName();
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
            this.getView().updateView("areafilter");
        }
    }

    /**
     * Binds all handlers of this plugin. Each F7 listener is added only if the control exists, and
     * the six lookups are filtered in beforeF7Select. Clicks on the four picker text fields go to
     * click, toolbar items go to beforeItemClick and itemClick, hyperlinks on mapping rows go to
     * hyperLinkClick, and row clicks on the validation grid go to entryRowDoubleClick.
     */
    @Override
    public void registerListener(final EventObject e) {
        // 为基础资料添加F7选择前监听
        final BasedataEdit srcBillEdit = this.getView().getControl("srcbill");
        if (srcBillEdit != null) {
            srcBillEdit.addBeforeF7SelectListener(this);
        }

        final BasedataEdit xBillEdit = this.getView().getControl("xbill");
        if (xBillEdit != null) {
            xBillEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit xBillLogEdit = this.getView().getControl("xbilllog");
        if (xBillLogEdit != null) {
            xBillLogEdit.addBeforeF7SelectListener(this);
        }

        final BasedataEdit batchxBillEdit = this.getView().getControl("batchxbill");
        if (batchxBillEdit != null) {
            batchxBillEdit.addBeforeF7SelectListener(this);
        }

        final BasedataEdit srcBillTypeEdit = this.getView().getControl("srcbilltype");
        if (srcBillTypeEdit != null) {
            srcBillTypeEdit.addBeforeF7SelectListener(this);
        }
        final BasedataEdit xBillTypeEdit = this.getView().getControl("xbilltype");
        if (xBillTypeEdit != null) {
            xBillTypeEdit.addBeforeF7SelectListener(this);
        }

        // 绑定点击事件
        addClickListeners("sourcefieldname");
        addClickListeners("revisefieldname");
        addClickListeners("wbcondition");
        addClickListeners("targetfieldname");
        //绑定按钮事件
        addItemClickListeners(TBAR_MAPPINGENTITY, TBAR_PLUGIN, TBAR_VALID, TOOBARAP, TBAR_CUSPARM, TBAR_REVISENTITY);
        //绑定分录超链接及行点击事件
        final EntryGrid entryGrid = this.getView().getControl("mappingentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
        final EntryGrid validentryGrid = this.getView().getControl("validentity");
        if (validentryGrid != null) {
            validentryGrid.addRowClickListener(this);
        }

    }

    /**
     * Keys are lowercased before matching, so the case labels must stay lowercase; each case opens
     * a modal picker whose result arrives later in closedCallBack.
     */
    @Override
    public void click(final EventObject evt) {
        final Control c = (Control) evt.getSource();
        final String key = c.getKey().toLowerCase();
        switch (key) {
            case "sourcefieldname":
                openSrcFieldList();
                break;
            case "revisefieldname":
                openReviseFieldList();
                break;
            case "wbcondition":
                //打开条件设置界面
                showWbPreCondition();
                break;
            case "targetfieldname":
                openTargetFieldList();
                break;
            default:
                break;
        }
    }

    /**
     * Opens the msbd_condition form for the write-back condition on the source bill. It passes the
     * stored condition JSON as formula, the source entity number and a bill tree built by the
     * module's own EntityParseHelper (not the imported one). The result returns under the
     * wbcondition action id.
     */
    private void showWbPreCondition() {
        DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
        if(srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。", "ChangeModelPlugin_11",
                    "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());
        String conditionJson = (String) getModel().getValue("wbconditionjson_tag");
        BillTreeBuildParameter parameter = new BillTreeBuildParameter(dataEntityType);
        TreeNode treeNode = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildBillTreeNodes(parameter);
        final String flsNodes = SerializationUtils.toJsonString(treeNode);
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("msbd_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", (String) srcBill.getPkValue());
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, flsNodes);
        showParameter.setCloseCallBack(new CloseCallBack(this, "wbcondition"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Checks run before the item's action: enable and disable are cancelled while the bill is
     * still new and unsaved, the add-revise-row item needs a source bill, and the new-mapping-row
     * item needs the bill that matches the change type (revise needs srcbill, change needs xbill,
     * batch change needs batchxbill). A cancelled event keeps itemClick from running.
     */
    @Override
    public void beforeItemClick(final BeforeItemClickEvent evt) {
        final String barItemKey = evt.getItemKey();
        switch (barItemKey) {
            case "barenable":
            case "bardisable":
                final OperationStatus ostatus = this.getView().getFormShowParameter().getStatus();
                if (ostatus == OperationStatus.ADDNEW) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先保存数据。", "ChangeModelPlugin_8",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case ADDREVISENTRY:
                DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
                if(srcBill == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。", "ChangeModelPlugin_11",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            case NEWMAPPINGENTRY:
                String changeType = (String)getModel().getValue("changetype");
                if(BillChangeTypeEnum.REVISE.getValue().equals(changeType) && getModel().getValue("srcbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。", "ChangeModelPlugin_11",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                if(BillChangeTypeEnum.CHANGE.getValue().equals(changeType) && getModel().getValue("xbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单。", "ChangeModelPlugin_10",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                if(BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType) && getModel().getValue("batchxbill") == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择批量变更单。",
                            "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
                    evt.setCancel(true);
                }
                break;
            default:
                break;
        }
        // The base handler runs after these checks, whether or not the click was cancelled.
        super.beforeItemClick(evt);
    }

    /**
     * Performs toolbar actions; the validation grid's focus row is read up front but used only by
     * the edit item.
     */
    @Override
    public void itemClick(final ItemClickEvent evt) {
        final String barItemKey = evt.getItemKey();
        final AbstractGrid grid = (AbstractGrid) this.getView().getControl("validentity");
        int rowKey = grid.getEntryState().getFocusRow();
        switch (barItemKey) {
            // Enable states are reapplied right after matching because new rows get source fields
            // whose whitelist or blacklist status may differ.
            case BTN_AUTOMATCHFIELD:
                autoMatchFields();
                setChangeFieldEnable();
                break;
            case BARADDPLUGIN:
                showAddPlugForm();
                break;
            case BARADDJSPLUGIN:
                showAddJSPlugForm();
                break;
            case BARMODIFYPLUGIN:
                showModifyPlugForm();
                break;
            // Chooses the bill whose metadata feeds the validation editor: revise and batch change
            // first require srcbill, change requires xbill, and batch change then also requires
            // batchxbill and uses it. For example, batch change with both selected gives
            // batchxbill; a change type that matches none of the three leaves validBill null and
            // nothing opens.
            case "btnadd":
                String changeType = (String) this.getModel().getValue("changetype");
                DynamicObject validBill = null;
                if(BillChangeTypeEnum.REVISE.getValue().equals(changeType) || BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                    validBill = (DynamicObject) this.getModel().getValue("srcbill");
                    if(validBill == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。", "ChangeModelPlugin_11",
                                "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }
                }
                if(BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
                    if(this.getModel().getValue("xbill") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单。", "ChangeModelPlugin_10",
                                "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }
                    validBill = (DynamicObject) this.getModel().getValue("xbill");
                }
                if(BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
                    if(this.getModel().getValue("batchxbill") == null) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择批量变更单。", "ChangeModelPlugin_12",
                                "mpscmm-msbd-changemodel", new Object[0]));
                        return;
                    }
                    validBill = (DynamicObject) this.getModel().getValue("batchxbill");
                }
                if(validBill == null) {
                    return;
                }
                // MetaContext is a list holding one list of item maps built by buildDesignContext;
                // the new rule returns as a ConditionValidation under CALLBACK_NEWVALID.
                final FormShowParameter addValidRulePara = new FormShowParameter();
                addValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                addValidRulePara.setFormId(FORM_VALIDEDIT);
                final List<List<Map<String, Object>>> formContext = new ArrayList<>();
                formContext.add(buildDesignContext(validBill));
                addValidRulePara.setCustomParam("MetaContext", formContext);
                addValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_NEWVALID));
                this.getView().showForm(addValidRulePara);
                break;
            // Edits the rule in the focused validation row; the bill is chosen by change type,
            // where anything other than revise or batch change falls back to xbill. The same flow
            // runs in entryRowDoubleClick, with the row taken from the event.
            case "btnedit":
                String type = (String)this.getModel().getValue("changetype");
                final DynamicObject bill;
                if(BillChangeTypeEnum.REVISE.getValue().equals(type)) {
                    bill = (DynamicObject) this.getModel().getValue("srcbill");
                } else if(BillChangeTypeEnum.BATCHANGE.getValue().equals(type)) {
                    bill = (DynamicObject) this.getModel().getValue("batchxbill");
                } else {
                    bill = (DynamicObject) this.getModel().getValue("xbill");
                }
                if(bill == null) {
                    return;
                }
                final FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId(FORM_VALIDEDIT);
                // The rule JSON stored on the row is passed as Rule so the edit form opens
                // prefilled.
                if (rowKey <= -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }
                if (rowKey >= 0) {
                    editValidRulePara.setCustomParam("Rule",
                            this.getModel().getValue("validconditionjson_tag", rowKey));
                }

                final List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(buildDesignContext(bill));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
                this.getView().showForm(editValidRulePara);
                break;
            // Opens the custom parameter editor; saved JSON in customparameter_tag is parsed back
            // into a list of maps, otherwise a default list is built for the change type.
            case "barcusparm":
                final FormShowParameter customParameter = new FormShowParameter();
                customParameter.getOpenStyle().setShowType(ShowType.Modal);
                customParameter.setFormId("msbd_customparameter");
                final String customParameterStr = (String) getModel().getValue("customparameter_tag");
                if (!CommonUtils.isNull(customParameterStr)) {
                    final List<?> customParameterList = SerializationUtils.fromJsonStringToList(customParameterStr,
                            Map.class);
                    customParameter.setCustomParam("customparameter", customParameterList);
                } else {//新生成
                    // For change type, one default entry per child entity of the change bill,
                    // skipping names ending in _lk. For a child entity named entryentity, name is
                    // entryentity, type is jsonarray and val is the JSON template with entity set
                    // to entryentity and the other keys empty. Batch change gets no default list.
                    String xbilldtstr = "";
                    final String customChangeType = (String) this.getModel().getValue("changetype");
                    if (BillChangeTypeEnum.CHANGE.getValue().equals(customChangeType)) {
                        if (this.getModel().getValue("xbill") != null
                                && ((DynamicObject) this.getModel().getValue("xbill")).getPkValue() != null) {
                            xbilldtstr = (String) ((DynamicObject) this.getModel().getValue("xbill")).getPkValue();
                            EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
                            List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(xBillDt);
                            final List<Map<String, String>> customParameterList = new ArrayList<Map<String, String>>(16);
                            for (EntityType xBillentryEntity : xBillentryEntitys) {
                                final Map<String, String> map = new HashMap<String, String>();
                                if (xBillentryEntity.getName().endsWith("_lk")) {
                                    continue;
                                }
                                map.put("name", xBillentryEntity.getName());
                                map.put("type", "jsonarray");
                                map.put("val", "{\"entry_toolbar\":\"\",\"btn_add\":\"\",\"btn_modify\":\"\",\"srcid\":\"\",\"changetype\":\"\",\"btn_delete\":\"\",\"entity\":\""
                                        + xBillentryEntity.getName() + "\"}");
                                customParameterList.add(map);
                            }
                            customParameter.setCustomParam("customparameter", customParameterList);
                        }
                    } else if (BillChangeTypeEnum.REVISE.getValue().equals(customChangeType)) {
                        customParameter.setCustomParam("customparameter", ReviseHelper.getCustomParameterList());
                    }

                }
                customParameter.setCloseCallBack(new CloseCallBack(this, "customparameter"));
                this.getView().showForm(customParameter);
                break;
            // Merges revise rows with the current whitelist and then reapplies canrevise enable
            // states; execution falls into default, which only breaks.
            case REFRESHRENTRY:
                refreshReviseEntry();
                setReviseFieldEnable();
            default:
                break;
        }
    }

    /**
     * Sets which mapping rows may be enabled or written back, using lists for the current change
     * type. A blacklisted source field disables both checkboxes and sets both values to false; a
     * field missing from the whitelist disables only canenable and sets it false; a whitelisted
     * field enables both. Rows without a source field are left unchanged.
     */
    private void setChangeFieldEnable() {
        final IFormView view = this.getView();
        final IDataModel model = this.getModel();
        final String changeType = (String) getModel().getValue("changetype");
        Set<String> whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), changeType);
        Set<String> blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), changeType);
        int rowCount = getModel().getEntryEntity("mappingentity").getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String sourceField = (String) getModel().getValue("sourcefield", i);
            if (StringUtils.isNotEmpty(sourceField)) {
                if (blackList.contains(sourceField)) {
                    view.setEnable(false, i, "canenable");
                    view.setEnable(false, i, "canwriteback");
                    model.initValue("canenable", false, i);
                    model.initValue("canwriteback", false, i);
                    continue;
                }
                if (!whiteList.contains(sourceField)) {
                    view.setEnable(false, i, "canenable");
                    model.initValue("canenable", false, i);
                } else {
                    view.setEnable(true, i, "canenable");
                    view.setEnable(true, i, "canwriteback");
                }

            }
        }
    }

    /**
     * The revise-entry counterpart of setChangeFieldEnable, using the lists' canrevise flags. A
     * blacklisted or non-whitelisted field only disables the canrevise checkbox and leaves its
     * value; the view is refreshed first so the lock states apply to current rows.
     */
    private void setReviseFieldEnable() {
        final IFormView view = this.getView();
        view.updateView("revisefields");
        final IDataModel model = this.getModel();
        Set<String> whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
        Set<String> blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
        if(model.getEntryEntity("revisefields") == null) {
            return;
        }
        int rowCount = model.getEntryEntity("revisefields").getRowCount();
        for (int i = 0; i < rowCount; i++) {
            String reviseField = (String) getModel().getValue("revisefield", i);
            if (StringUtils.isNotEmpty(reviseField)) {
                if (blackList.contains(reviseField)) {
                    view.setEnable(false, i, "canrevise");
                    continue;
                }
                if (!whiteList.contains(reviseField)) {
                    view.setEnable(false, i, "canrevise");
                } else {
                    view.setEnable(true, i, "canrevise");
                }
            }
        }
    }

    /**
     * Handles row clicks from the validation grid (registered through addRowClickListener) by
     * opening the selected rule in the validation edit form, as the edit toolbar item does.
     */
    @Override
    public void entryRowDoubleClick(RowClickEvent e) {
        RowClickEventListener.super.entryRowDoubleClick(e);
        EntryGrid entry = (EntryGrid) e.getSource();
        String entrykey = entry.getEntryKey();
        int row = e.getRow();
        switch (entrykey) {
            case "validentity":
                String type = (String)this.getModel().getValue("changetype");
                final DynamicObject bill;
                if(BillChangeTypeEnum.REVISE.getValue().equals(type)) {
                    bill = (DynamicObject) this.getModel().getValue("srcbill");
                } else if(BillChangeTypeEnum.BATCHANGE.getValue().equals(type)) {
                    bill = (DynamicObject) this.getModel().getValue("batchxbill");
                } else {
                    bill = (DynamicObject) this.getModel().getValue("xbill");
                }
                if(bill == null) {
                    return;
                }
                final FormShowParameter editValidRulePara = new FormShowParameter();
                editValidRulePara.getOpenStyle().setShowType(ShowType.Modal);
                editValidRulePara.setFormId(FORM_VALIDEDIT);
                if (row <= -1) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择一行。", "ChangeModelPlugin_6",
                            "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }
                if (row >= 0) {
                    editValidRulePara.setCustomParam("Rule",
                            this.getModel().getValue("validconditionjson_tag", row));
                }

                final List<List<Map<String, Object>>> editFormContext = new ArrayList<>();
                editFormContext.add(buildDesignContext(bill));
                editValidRulePara.setCustomParam("MetaContext", editFormContext);
                editValidRulePara.setCloseCallBack(new CloseCallBack(this, CALLBACK_EDITVALID));
                this.getView().showForm(editValidRulePara);
                break;
            default:
                break;
        }

    }

    /**
     * Restricts each F7 lookup to bills or bill types that fit the current selections, or cancels
     * the lookup with a tip when a prerequisite is missing.
     */
    @Override
    public void beforeF7Select(final BeforeF7SelectEvent e) {
        final String key = e.getProperty().getName();
        final IDataModel model = getModel();
        final Object srcBill = model.getValue("srcbill");
        final Object xBill = model.getValue("xbill");
        final ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        switch (key) {
            // Change bills are forms whose inheritpath contains the source bill's metadata id and
            // that are not templates, i.e. forms derived from the source bill; if none exist the
            // lookup is cancelled.
            case "xbill":
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择变更单前，请先选择变更单据。",
                            "ChangeModelPlugin_0", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    return;
                } else {
                    final String srcBillId = MetadataDao.getIdByNumber(((DynamicObject) srcBill).getPkValue().toString(), MetaCategory.Entity);
                    final QFilter qf1 = new QFilter("inheritpath", "ftlike", srcBillId);
                    final QFilter qf2 = new QFilter("istemplate", "=", false);
                    final DynamicObjectCollection dyos = QueryServiceHelper.query("bos_formmeta", "number",
                            new QFilter[]{qf1.and(qf2)});
                    if (!CommonUtils.isNull(dyos)) {
                        final Set<String> ids = new HashSet<>();
                        for (DynamicObject dyo : dyos) {
                            ids.add(dyo.getString("number"));
                        }
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("没有可用的变更单，请先选择正确的变更单据。",
                                "ChangeModelPlugin_1", "mpscmm-msbd-changemodel", new Object[0]));
                        e.setCancel(true);
                        return;
                    }
                }
                break;
            // Change-log forms are the non-template descendants of plat_xbilllog plus that
            // template itself; without descendants only the template is listed.
            case "xbilllog":
                final String XBillLogTplEntity = "plat_xbilllog";
                final String xBillLogEntityId = MetadataDao.getIdByNumber(XBillLogTplEntity, MetaCategory.Entity);
                final QFilter logEntityQFilter1 = new QFilter("inheritpath", "ftlike", xBillLogEntityId);
                final QFilter logEntityQFilter2 = new QFilter("istemplate", "=", false);
                final DynamicObjectCollection xbillLogEntityDyos = QueryServiceHelper.query("bos_formmeta", "number",
                        new QFilter[]{logEntityQFilter1.and(logEntityQFilter2)});

                if (!CommonUtils.isNull(xbillLogEntityDyos)) {
                    final Set<String> ids = new HashSet<>();
                    for (DynamicObject xbillLogDyo : xbillLogEntityDyos) {
                        ids.add(xbillLogDyo.getString("number"));
                    }
                    ids.add(XBillLogTplEntity);
                    // 设置过滤条件
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                } else {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "=", XBillLogTplEntity));
                }
                break;
            // setQFilters replaces any existing list filters with three: audited, enabled bill
            // types whose billformid is the source bill; xbilltype below applies the same rule to
            // the change bill.
            case "srcbilltype":
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。",
                            "ChangeModelPlugin_9", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    return;
                } else {
                    final String srcBillIDTwo = (String) ((DynamicObject) srcBill).getPkValue();
                    final QFilter qFilter1 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    final QFilter qFilter2 = new QFilter("billformid", "=", srcBillIDTwo);
                    final QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter()
                            .setQFilters(Arrays.asList(new QFilter[]{qFilter1, qFilter2, qFilter3}));
                }
                break;
            case "xbilltype":
                if (CommonUtils.isNull(xBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单。",
                            "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    return;
                } else {
                    final String xBillID = (String) ((DynamicObject) xBill).getPkValue();
                    final QFilter qFilter4 = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    final QFilter qFilter5 = new QFilter("billformid", "=", xBillID);
                    final QFilter qFilter6 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    showParameter.getListFilterParameter()
                            .setQFilters(Arrays.asList(new QFilter[]{qFilter4, qFilter5, qFilter6}));
                }
                break;
            // Only source bills that have a whitelist record can be picked; the 1!=1 filter
            // matches nothing, so the list stays empty when no whitelist records exist.
            case "srcbill":
                final QFilter listQfilter = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                final Map<Object, DynamicObject> listMap = BusinessDataServiceHelper.loadFromCache("msbd_changewhitelist", "changebill", new QFilter[]{listQfilter});
                QFilter idQfilter = QFilter.of("1!=1");
                if (!CommonUtils.isNull(listMap)) {
                    List<Object> bills = listMap.values().stream()
                            .filter(dyn -> dyn.get("changebill") != null)
                            .map(dyn -> dyn.getDynamicObject("changebill").getPkValue())
                            .collect(Collectors.toList());
                    idQfilter = new QFilter("id", "in", bills);
                }
                showParameter.getListFilterParameter().setFilter(idQfilter);
                break;
            // Batch change bills are non-template descendants of msbd_batxbilltpl; the source bill
            // is required first even though the filter does not depend on it, and an empty result
            // leaves a filter that matches nothing.
            case "batchxbill":
                if (CommonUtils.isNull(srcBill)) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择批量变更单前，请先选择变更单据。",
                            "ChangeModelPlugin_13", "mpscmm-msbd-changemodel", new Object[0]));
                    e.setCancel(true);
                    return;
                } else {
                    String batchXbillId = MetadataDao.getIdByNumber("msbd_batxbilltpl", MetaCategory.Entity);
                    final QFilter q1 = new QFilter("inheritpath", "ftlike", batchXbillId);
                    final QFilter q2 = new QFilter("istemplate", "=", false);
                    final DynamicObjectCollection dyns = QueryServiceHelper.query("bos_formmeta", "number",
                            new QFilter[]{q1.and(q2)});
                    if (!CommonUtils.isNull(dyns)) {
                        final Set<String> ids = new HashSet<>();
                        for (DynamicObject batchXBill : dyns) {
                            ids.add(batchXBill.getString("number"));
                        }
                        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                    } else {
                        showParameter.getListFilterParameter().getQFilters().add(QFilter.of("1!=1"));
                    }
                }
                break;
            default:
                break;
        }

    }

    /**
     * Fills the mapping entry with one row per field of the change bill. Header fields skip eight
     * system keys, compared case-insensitively, and get a caption from a resource pattern around
     * the field's display name. Fields of each entry entity whose name does not end in _lk are all
     * added, captioned entry name plus field name. Each row's clearsourcefield is set to clear,
     * the text of the hyperlink handled in hyperLinkClick.
     */
    private void createMappingEntity(String billId) {
        if(StringUtils.isBlank(billId)) {
            return;
        }
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(billId);
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        int rowIndex = 0;
        for(Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            if("billtype".equalsIgnoreCase(fieldKey) || "billstatus".equalsIgnoreCase(fieldKey)
            || "creator".equalsIgnoreCase(fieldKey) || "createtime".equalsIgnoreCase(fieldKey)
            || "modifier".equalsIgnoreCase(fieldKey) || "modifytime".equalsIgnoreCase(fieldKey)
            || "auditor".equalsIgnoreCase(fieldKey) || "auditdate".equalsIgnoreCase(fieldKey)) {
                // Unlike buildDiffMappingEntity, lastupdateuser and lastupdatetime are not
                // excluded here.
                continue;
            }
            rowIndex = getModel().createNewEntryRow("mappingentity");
            getModel().setValue("targetfield", fieldKey, rowIndex);
            DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
            getModel().setValue("targetfieldname",String.format(ResManager.loadKDString("单据头.%s",
                    "ChangeModelPlugin_2", "mpscmm-msbd-changemodel", new Object[0]), findProperty.getDisplayName()), rowIndex);
            getModel().setValue("clearsourcefield","clear", rowIndex);
        }
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for(EntityType entityType : entityTypes.values()) {
            if(entityType instanceof EntryType) {
                if(entityType.getName().endsWith("_lk")) {
                    continue;
                }
                fields = entityType.getFields();
                for(Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                    String fieldKey = entity.getKey();
                    rowIndex = getModel().createNewEntryRow("mappingentity");
                    getModel().setValue("targetfield", fieldKey, rowIndex);
                    // Entry fields are looked up on the main type, relying on findProperty to
                    // resolve a field key of a child entity.
                    DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
                    getModel().setValue("targetfieldname",
                            entityType.getDisplayName() + "." + findProperty.getDisplayName(), rowIndex);
                    getModel().setValue("clearsourcefield","clear", rowIndex);
                }
            }
        }

    }

    /**
     * Applies the result of each modal form opened by this plugin; a null result (such as a dialog
     * closed without a choice) leaves the model untouched for every action.
     */
    @Override
    public void closedCallBack(final ClosedCallBackEvent e) {
        final String actionId = e.getActionId();
        final Object returnData = e.getReturnData();
        if (returnData == null) {
            return;
        }
        switch (actionId) {
            // Stores a picked source field on the mapping row that is current when the picker
            // closes. Keys with three or more dot-separated parts are rejected. For a two-part key
            // whose first property belongs to an entity other than the main one, that entity's
            // name is prefixed: material.number on entry billentry becomes
            // billentry.material.number. A one-part key must resolve on the source bill or nothing
            // is stored.
            case CALLBACK_SOURCEFIELD:
                String fieldId = returnData.toString();
                final int row = getModel().getEntryCurrentRowIndex("mappingentity");
                final DynamicObject srcBill = (DynamicObject) this.getModel().getValue("srcbill");
                final String srcBillId = (String) srcBill.getPkValue();
                final MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
                // The caption is built from the key as picked, before any entity prefix is added.
                String fieldCaption = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(srcbillMainType, fieldId);
                String[] sourceItems = fieldId.split("\\.");
                if (sourceItems.length > 2) {
                    this.getView().showTipNotification(ResManager.loadKDString("选择的属性层级不能超过3级。",
                            "ChangeModelPlugin_3", "mpscmm-msbd-changemodel", new Object[0]));
                    return;
                }else if(sourceItems.length > 1) {
                    //如果源字段在非单据头的分录中，需要至少保留两级
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(sourceItems[0]);
                    String parentName = findProperty.getParent().getName();
                    if (!srcBillId.equals(parentName)) {
                        fieldId = parentName.concat(".").concat(sourceItems[0]).concat(".").concat(sourceItems[1]);
                    }
                } else { //第一级的字段
                    IDataEntityProperty findProperty = srcbillMainType.findProperty(fieldId);
                    if(findProperty == null) {
                        break;
                    }
                }
                // Only change and batch change types store the field; for revise, both lists stay
                // empty, so the checks below disable canenable and set it to false.
                String type = (String)this.getModel().getValue("changetype");
                Set<String> whiteList = new HashSet<String>(8);
                Set<String> blackList = new HashSet<String>(8);
                if(BillChangeTypeEnum.CHANGE.getValue().equals(type)) {
                    whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.CHANGE.getValue());
                    blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.CHANGE.getValue());
                    getModel().setValue("sourcefield", fieldId, row);
                    getModel().setValue("sourcefieldname", fieldCaption, row);
                }
                if(BillChangeTypeEnum.BATCHANGE.getValue().equals(type)) {
                    whiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.BATCHANGE.getValue());
                    blackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.BATCHANGE.getValue());
                    getModel().setValue("sourcefield", fieldId, row);
                    getModel().setValue("sourcefieldname", fieldCaption, row);
                }

                // Lists are compared with the possibly prefixed key; a blacklisted field locks
                // both checkboxes to false, a non-whitelisted one locks only canenable, and a
                // whitelisted one unlocks both.
                if(blackList.contains(fieldId)) {
                    this.getView().setEnable(false, row, "canenable");
                    this.getView().setEnable(false, row, "canwriteback");
                    getModel().setValue("canenable", false, row);
                    getModel().setValue("canwriteback", false, row);
                    break;
                }
                if (!whiteList.contains(fieldId)) {
                    this.getView().setEnable(false, row, "canenable");
                    getModel().setValue("canenable", false, row);
                } else {
                    this.getView().setEnable(true, row, "canenable");
                    this.getView().setEnable(true, row, "canwriteback");
                }
                break;

            case CALLBACK_ADDPLUGIN:
                if (returnData instanceof Map) {
                    receiveNewPlug((Map<String, Object>) returnData);
                }
                break;
            case CALLBACK_MODIFYPLUGIN:
                if (returnData instanceof Map) {
                    receiveModifyPlug((Map<String, Object>) returnData);
                }
                break;
            // A new rule is enabled, gets a new validation row whose description is taken in the
            // current language, and is stored as JSON holding every language of its localized
            // values.
            case CALLBACK_NEWVALID:
                if (returnData instanceof ConditionValidation) {
                    final ConditionValidation validnew = (ConditionValidation) returnData;
                    validnew.setEnabled(true);
                    final int rowKey = this.getModel().createNewEntryRow("validentity");
                    if(rowKey >= 0) {
                        this.getModel().setValue("desc", validnew.getDescription().getItem(Lang.get().toString()), rowKey);
                        final DcJsonSerializer ds = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                        ds.setIsLocaleValueFull(true);
                        this.getModel().setValue("validconditionjson_tag", ds.serializeToString(validnew, null), rowKey);
                    }
                }
                break;
            // The edited rule goes to the grid's focus row when the form closes; its Enabled flag
            // is copied from the isenable value read without a row index.
            case CALLBACK_EDITVALID:
                if (returnData instanceof ConditionValidation) {
                    ConditionValidation validedit = (ConditionValidation) returnData;
                    final AbstractGrid grid = (AbstractGrid) this.getView().getControl("validentity");
                    final int selrowkey = grid.getEntryState().getFocusRow();
                    if (selrowkey >= 0) {
                        validedit.setEnabled((Boolean) getModel().getValue("isenable"));
                        this.getModel().setValue("desc", validedit.getDescription().getItem(Lang.get().toString()), selrowkey);
                        final DcJsonSerializer ds = new DcJsonSerializer(new ListDcxmlBinder(false, new ArrayList<>()));
                        ds.setIsLocaleValueFull(true);
                        this.getModel().setValue("validconditionjson_tag", ds.serializeToString(validedit, null), selrowkey);
                    }
                }
                break;
            // The full JSON goes to the hidden tag field, while the visible field is shortened
            // when longer than 512 characters to the first 500 plus an ellipsis: a 600-character
            // JSON shows 503 characters, and a 512-character one is kept whole. An empty list
            // clears both fields.
            case "customparameter":
                List<MethodParameter> methodParameterList = (List<MethodParameter>) returnData;
                if (methodParameterList != null && methodParameterList.size() > 0) {
                    String methodParameterListStr = SerializationUtils.toJsonString(methodParameterList);
                    getModel().setValue("customparameter_tag", SerializationUtils.toJsonString(methodParameterList));
                    if (methodParameterListStr.length() > 512) {
                        methodParameterListStr = methodParameterListStr.substring(0, 500).concat("...");
                    }
                    getModel().setValue("customparameter", methodParameterListStr);
                } else {
                    getModel().setValue("customparameter_tag", null);
                    getModel().setValue("customparameter", null);
                }
                this.getView().updateView("customparameter_tag");
                this.getView().updateView("customparameter");
                break;

            // Stores a picked revisable field on the current revise row only if the key resolves
            // on the source bill; a blacklisted or non-whitelisted field is locked with canrevise
            // and canreviselog set to false.
            case CALLBACK_REVISEFIELD:
                int row1 = getModel().getEntryCurrentRowIndex("revisefields");
                DynamicObject srcBill1 = (DynamicObject) this.getModel().getValue("srcbill");
                if(srcBill1 != null)  {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String) srcBill1.getPkValue());
                    IDataEntityProperty prop = entityType.findProperty((String)returnData);
                    if(prop != null) {
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(entityType, (String)returnData);

                        getModel().setValue("revisefield", returnData, row1);
                        getModel().setValue("revisefieldname", fieldFullName, row1);

                        Set<String> reviseWhiteList = getCtrlListFields(ChangeListTypeEnum.WHITELIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
                        Set<String> reviseBlackList = getCtrlListFields(ChangeListTypeEnum.BLACKLIST.getValue(), BillChangeTypeEnum.REVISE.getValue());
                        if(reviseBlackList.contains(returnData) || !reviseWhiteList.contains(returnData)) {
                            this.getView().setEnable(false, row1, "canrevise");
                            getModel().setValue("canrevise",false, row1);
                            getModel().setValue("canreviselog",false, row1);
                        } else {
                            this.getView().setEnable(true, row1, "canrevise");
                        }
                    }
                }
                break;
            // The raw condition JSON is kept in the tag field; the display shows its first 200
            // characters plus an ellipsis when it has filter rows, and is cleared otherwise.
            case "wbcondition":
                if(returnData != null) {
                    this.getModel().setValue("wbconditionjson_tag", returnData);
                    CRCondition cr = (CRCondition) SerializationUtils.fromJsonString((String) returnData, CRCondition.class);
                    if (cr != null && !CommonUtils.isNull(cr.getFilterCondition().getFilterRow())) {
                        String conditionJson = (String) returnData;
                        String condition = conditionJson.length() > 200
                                ? conditionJson.substring(0, 200).concat("...") : conditionJson;
                        this.getModel().setValue("wbcondition", condition);
                    } else {
                        getModel().setValue("wbcondition", null);
                    }
                }
                break;
            // Stores a target field picked from the batch change bill on the current mapping row,
            // if it resolves; execution falls into default.
            case CALLBACK_TARGETFIELD:
                int row2 = getModel().getEntryCurrentRowIndex("mappingentity");
                DynamicObject targetBill = (DynamicObject) this.getModel().getValue("batchxbill");
                if(targetBill != null)  {
                    MainEntityType entityType = MetadataServiceHelper.getDataEntityType((String) targetBill.getPkValue());
                    IDataEntityProperty prop = entityType.findProperty((String)returnData);
                    if(prop != null) {
                        String fieldFullName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(entityType, (String)returnData);
                        getModel().setValue("targetfield", returnData, row2);
                        getModel().setValue("targetfieldname", fieldFullName, row2);
                    }
                }
            default:
                break;
        }

    }

    /**
     * Opens the source-field tree for the current mapping row. A source bill is always required;
     * change type also needs xbill and a target field on the row, and batch change needs
     * batchxbill. For any other type xBill stays null and the method returns without a tip.
     */
    private void openSrcFieldList() {
        final int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
        final String changeType = (String) this.getModel().getValue("changetype");
        final Object srcBill = this.getModel().getValue("srcbill");
        if (CommonUtils.isNull(srcBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。",
                    "ChangeModelPlugin_9", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        final String targetFieldValue = (String) this.getModel().getValue("targetfield", row);
        Object xBill = null;
        if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType)) {
            xBill = getModel().getValue("xbill");
            if (CommonUtils.isNull(xBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单。",
                        "ChangeModelPlugin_10", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
            if (CommonUtils.isNull(targetFieldValue)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单字段。",
                        "ChangeModelPlugin_4", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
        }
        if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
            xBill = getModel().getValue("batchxbill");
            if (CommonUtils.isNull(xBill)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择批量变更单。",
                        "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
                return;
            }
        }

        if (xBill == null) {
            return;
        }

        final String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        final String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        final MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        final MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        PropTreeBuildOption option;
        // When a target field is set, the tree only offers source fields of a matching property
        // type; a BigIntProp target also accepts LongProp, so ids stored as long can map to it.
        if(targetFieldValue != null) {
            IDataEntityProperty targetProperty = xBillMainType.findProperty(targetFieldValue);
            if (targetProperty instanceof BigIntProp) {
                option = new PropTreeBuildOption(null, BigIntProp.class);
                option.addMatchedClassTypes(LongProp.class);
            } else {
                option = new PropTreeBuildOption(null, targetProperty);
            }
        } else {
            option = new PropTreeBuildOption();
        }
        // The tree spans the whole source bill, including parent and child entities and primary
        // keys, with keys not prefixed by entry names.
        option.setIncludeParentEntity(true);
        option.setIncludeChildEntity(true);
        option.setIncludePKField(true);
        option.setIncludeEntryEntityAsKeyPrefix(false);

        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(srcbillMainType, option);
        showFieldTreeForm(treeNode, CALLBACK_SOURCEFIELD);
    }

    /**
     * Opens the batch change bill's field tree for the current mapping row, removing fields that
     * already serve as targets so a target is not mapped twice. If the row has a source field,
     * only type-compatible fields are offered; BigIntProp and LongProp match each other. Primary
     * keys and basedata sub-properties are left out of the tree.
     */
    private void openTargetFieldList() {
        final int row = this.getModel().getEntryCurrentRowIndex("mappingentity");
        String srcfield = (String) getModel().getValue("sourcefield", row);
        final DynamicObject batchXbill = (DynamicObject) this.getModel().getValue("batchxbill");
        if (batchXbill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择批量变更单。",
                    "ChangeModelPlugin_12", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }

        Set<String> removeField = new HashSet<>(8);
        DynamicObjectCollection entrys = getModel().getEntryEntity("mappingentity");
        if(entrys != null) {
            removeField.addAll(entrys.stream().filter(dyn -> StringUtils.isNotEmpty(dyn.getString("targetfield")))
                    .map(dyn -> dyn.getString("targetfield"))
                    .collect(Collectors.toSet()));
        }
        final MainEntityType sourceEntityType = MetadataServiceHelper
                .getDataEntityType((String) batchXbill.getPkValue());
        PropTreeBuildOption option;
        if (srcfield != null) {
            DynamicObject srcBill = (DynamicObject) this.getModel().getValue("srcbill");
            if (srcBill != null) {
                final MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());
                IDataEntityProperty srcProperty = srcbillMainType.findProperty(srcfield);
                if ((srcProperty instanceof BigIntProp) || (srcProperty instanceof LongProp)) {
                    option = new PropTreeBuildOption(null, BigIntProp.class);
                    option.addMatchedClassTypes(LongProp.class);
                    option.addMatchedClassTypes(BigIntProp.class);
                } else {
                    option = new PropTreeBuildOption(null, srcProperty);
                }
            } else {
                option = new PropTreeBuildOption();
            }
        } else {
            option = new PropTreeBuildOption();
        }
        option.setIncludePKField(false);
        option.setIncludeBDPropPK(false);
        option.setIncludeBDRefProp(false);
        option.setIncludeEntryEntityAsKeyPrefix(false);

        final TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        // deleteChildNode is called with each used target key, which removes the matching nodes
        // from the tree before it is shown.
        for(String field : removeField) {
            treeNode.deleteChildNode(field);
        }
        showFieldTreeForm(treeNode, CALLBACK_TARGETFIELD);
    }

    /**
     * Opens the source bill's field tree for revise rows, removing fields already listed so a
     * field is not added twice; primary keys and basedata sub-properties are left out.
     */
    private void openReviseFieldList() {
        DynamicObject srcBill = (DynamicObject) this.getModel().getValue("srcbill");
        if (srcBill == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据。",
                    "ChangeModelPlugin_11", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }

        Set<String> removeField = new HashSet<>(8);
        DynamicObjectCollection entrys = getModel().getEntryEntity("revisefields");
        if(entrys != null) {
            removeField.addAll(entrys.stream().filter(dyn -> StringUtils.isNotEmpty(dyn.getString("revisefield")))
                    .map(dyn -> dyn.getString("revisefield"))
                    .collect(Collectors.toSet()));
        }
        final MainEntityType sourceEntityType = MetadataServiceHelper
                .getDataEntityType((String) srcBill.getPkValue());
        PropTreeBuildOption option ;
        option = new PropTreeBuildOption();
        option.setIncludePKField(false);
        option.setIncludeBDPropPK(false);
        option.setIncludeBDRefProp(false);
        option.setIncludeEntryEntityAsKeyPrefix(false);

        final TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
        for(String field : removeField) {
            treeNode.deleteChildNode(field);
        }
        showFieldTreeForm(treeNode, CALLBACK_REVISEFIELD);
    }

    /**
     * Serializes the tree to JSON and opens the field picker modally; the picked key comes back
     * under the given callback id.
     */
    private void showFieldTreeForm(TreeNode srcBillNode, String callBack) {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        final String nodesJson = SerializationUtils.toJsonString(srcBillNode);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }

    /**
     * Refreshes captions and fills missing source fields in existing mapping rows, then adds rows
     * for change-bill fields not yet mapped. Rows whose target key no longer exists on the change
     * bill are recorded for deletion. A row without a source field gets the source-bill field with
     * the same key, if one exists. Both srcbill and xbill must be selected.
     */
    public void autoMatchFields() {
        final Object srcBill = getModel().getValue("srcbill");
        final Object xBill = getModel().getValue("xbill");
        if (CommonUtils.isNull(srcBill) || CommonUtils.isNull(xBill)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先选择变更单据和变更单。",
                    "ChangeModelPlugin_5", "mpscmm-msbd-changemodel", new Object[0]));
            return;
        }
        final String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        final String xBillId = (String) ((DynamicObject) xBill).getPkValue();
        final MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        final MainEntityType xBillMainType = MetadataServiceHelper.getDataEntityType(xBillId);
        int rowCount = getModel().getEntryRowCount("mappingentity");
        Map<String, Integer> delFieldMap = new HashMap<>();
        Set<String> stayFieldSet = new HashSet<>();

        for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
            String targetFieldKey = (String) getModel().getValue("targetfield", rowIndex);
            final DynamicProperty targetField = (DynamicProperty) xBillMainType
                    .findProperty(targetFieldKey);
            if(targetField == null) {
                delFieldMap.put(targetFieldKey, rowIndex);
                continue;
            } else {
                stayFieldSet.add(targetFieldKey);
            }
            final String targetFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(targetField);
            getModel().setValue("targetfieldname", targetFieldName, rowIndex);
            // 根据模型字段匹配源单中的同名字段
            String sourceOldFieldKey = (String)getModel().getValue("sourcefield", rowIndex);
            // A row that already has a source field keeps it; only its caption is refreshed, and
            // only if the key still resolves on the source bill.
            if(!CommonUtils.isNull(sourceOldFieldKey)) {//非新增的分录
                final DynamicProperty sourceOldField = (DynamicProperty) srcbillMainType
                        .findProperty(sourceOldFieldKey);
                if(sourceOldField != null) {
                    String sourceOldFieldNewName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceOldField);
                    getModel().setValue("sourcefieldname", sourceOldFieldNewName, rowIndex);
                }
            } else {//新增加的字段
                final DynamicProperty sourceNewField = (DynamicProperty) srcbillMainType
                        .findProperty(targetFieldKey);
                if(sourceNewField != null) {
                    final String sourceNewFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceNewField);
                    getModel().setValue("sourcefield",sourceNewField.getName(), rowIndex);
                    getModel().setValue("sourcefieldname", sourceNewFieldName, rowIndex);
                }
            }

        }
        //mapping字段维护
        buildDiffMappingEntity(xBillId, srcBillId, stayFieldSet,delFieldMap);
    }

    /**
     * Deletes the recorded stale rows, then appends a row for each change-bill field not in the
     * stay set: header fields except ten system keys, then fields of entry entities whose names do
     * not end in _lk. A source field with the same key is filled when the source bill has one.
     * Example: stay set {a} and header fields a, b, creator add only a row for b.
     */
    private void buildDiffMappingEntity(String xBillId, String srcBillId, Set<String> stayFieldSet, Map<String, Integer> delFieldsMap) {
        //删除不存在的字段
        if(delFieldsMap != null && delFieldsMap.size() > 0) {
            // Row indexes are gathered from the map values and deleted in one call, before any
            // rows are appended.
            int[] delrow = ArrayUtils.toPrimitive(delFieldsMap.values().toArray(new Integer[0]));
            getModel().deleteEntryRows("mappingentity", delrow);
            delFieldsMap.clear();
        }
        MainEntityType xBillEntity = MetadataServiceHelper.getDataEntityType(xBillId);
        MainEntityType srcbillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
        Map<String, IDataEntityProperty> fields = xBillEntity.getFields();
        for(Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
            String fieldKey = field.getKey();
            if("billtype".equalsIgnoreCase(fieldKey) || "billstatus".equalsIgnoreCase(fieldKey)
                    || "creator".equalsIgnoreCase(fieldKey) || "createtime".equalsIgnoreCase(fieldKey)
                    || "modifier".equalsIgnoreCase(fieldKey) || "modifytime".equalsIgnoreCase(fieldKey)
                    || "auditor".equalsIgnoreCase(fieldKey) || "auditdate".equalsIgnoreCase(fieldKey)
                    || "lastupdateuser".equalsIgnoreCase(fieldKey)
                    || "lastupdatetime".equalsIgnoreCase(fieldKey)
                    || stayFieldSet.contains(fieldKey)) {
                continue;
            }
            int newRowIndex = getModel().createNewEntryRow("mappingentity");
            DynamicProperty findProperty = (DynamicProperty) xBillEntity.findProperty(fieldKey);
            String targetFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(findProperty);

            getModel().setValue("targetfield", fieldKey, newRowIndex);
            getModel().setValue("targetfieldname",targetFieldName, newRowIndex);
            getModel().setValue("clearsourcefield","clear", newRowIndex);
            final DynamicProperty sourceField = (DynamicProperty) srcbillMainType
                    .findProperty(fieldKey);
            if(sourceField == null) {
                continue;
            }
            String sourceFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceField);
            getModel().setValue("sourcefield",sourceField.getName(), newRowIndex);
            getModel().setValue("sourcefieldname", sourceFieldName, newRowIndex);
        }
        Map<String, EntityType> entityTypes = xBillEntity.getAllEntities();
        for(EntityType entityType : entityTypes.values()) {
            if(entityType instanceof EntryType) {
                if(entityType.getName().endsWith("_lk")) {
                    continue;
                }
                Map<String, IDataEntityProperty> entryFields = entityType.getFields();
                for(Map.Entry<String, IDataEntityProperty> entryField : entryFields.entrySet()) {
                    String entryFieldKey = entryField.getKey();
                    if(stayFieldSet.contains(entryFieldKey)) {
                        continue;
                    }
                    int newentryRowIndex = getModel().createNewEntryRow("mappingentity");
                    getModel().setValue("targetfield", entryFieldKey, newentryRowIndex);
                    DynamicProperty findEntryProperty = (DynamicProperty) xBillEntity.findProperty(entryFieldKey);
                    String targetEntryFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(findEntryProperty);
                    getModel().setValue("targetfieldname", targetEntryFieldName, newentryRowIndex);
                    getModel().setValue("clearsourcefield","clear", newentryRowIndex);

                    final DynamicProperty sourceEntryField = (DynamicProperty) srcbillMainType.findProperty(entryFieldKey);
                    if(sourceEntryField == null) {
                        continue;
                    }
                    String sourceEntryFieldName = kd.mpscmm.msbd.business.helper.EntityParseHelper.buildPropFullCaption(sourceEntryField);
                    getModel().setValue("sourcefield",sourceEntryField.getName(), newentryRowIndex);
                    getModel().setValue("sourcefieldname", sourceEntryFieldName, newentryRowIndex);
                }
            }
        }
        this.getView().updateView("mappingentity");
    }

    /**
     * Returns the fieldid values of the source bill's whitelist or blacklist record whose flag for
     * the given change type is true: canrevise for revise, canchange for change, canbatchange for
     * batch change. The set is empty when there is no source bill, no record, or an unknown change
     * type; callers rely on this empty set to lock fields.
     */
    private Set<String> getCtrlListFields(String listType, String changeType) {
        DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
        Set set = new HashSet<>(8);
        if (srcBill != null) {
            QFilter q1 = new QFilter("changebill", "=", srcBill.getPkValue());
            final DynamicObject list;
            if (ChangeListTypeEnum.BLACKLIST.getValue().equals(listType)) {
                QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.BLACKLIST.getValue());
                list = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist",
                        new QFilter[]{q1, q2});
            } else {
                QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.WHITELIST.getValue());
                list = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist",
                        new QFilter[]{q1, q2});
            }
            if (list != null) {
                DynamicObjectCollection entrys = list.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entrys) {
                    if (BillChangeTypeEnum.REVISE.getValue().equals(changeType) && Boolean.TRUE.equals(entry.getBoolean("canrevise"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                    if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) && Boolean.TRUE.equals(entry.getBoolean("canchange"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                    if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType) && Boolean.TRUE.equals(entry.getBoolean("canbatchange"))) {
                        String fieldId = entry.getString("fieldid");
                        if (StringUtils.isNotEmpty(fieldId)) {
                            set.add(fieldId);
                        }
                    }
                }
            }
        }
        return set;
    }

    /**
     * 打开新增插件表单
     */
    private void showAddPlugForm() {
        final FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_REGISETERPLUGIN);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_ADDPLUGIN));
        this.getView().showForm(showParameter);
    }

    /**
     * Script plugins are not supported; the item only shows a tip and adds no row.
     */
    private void showAddJSPlugForm() {
        this.getView().showTipNotification(ResManager.loadKDString("暂时不支持脚本插件。",
                "ChangeModelPlugin_7", "mpscmm-msbd-changemodel", new Object[0]));
    }

    /**
     * 显示修改插件表单
     */
    private void showModifyPlugForm() {
        final IDataModel model = this.getView().getModel();
        final int row = model.getEntryCurrentRowIndex("pluginentity");
        final String pluginJson = (String) model.getValue("pluginjson", row);
        if (StringUtils.isBlank(pluginJson)) {
            return;
        }
        final CRPlugin crPlugin = (CRPlugin) SerializationUtils.fromJsonString(pluginJson, CRPlugin.class);
        final boolean enabled = (boolean) model.getValue("pluginenable", row);
        crPlugin.setEnabled(enabled);
        if (crPlugin.getType() == 0) {
            final FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(FORMID_REGISETERPLUGIN);
            final Map<String, Object> crPluginMap = convertToParams(crPlugin);
            parameter.setCustomParam(CUSTPARAM_ROWKEY, row);
            parameter.setCustomParam(CUSTPARAM_PLUGIN, crPluginMap);
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_MODIFYPLUGIN));
            this.getView().showForm(parameter);
        }

    }

    /**
     * 转换为插件参数
     *
     * @param crPlugin
     * @return 插件参数Map
     */
    private Map<String, Object> convertToParams(final CRPlugin crPlugin) {
        final Map<String, Object> plugParams = new HashMap<>();
        plugParams.put(PLUGINPARAM_CLASSNAME, crPlugin.getClassName());
        plugParams.put(PLUGINPARAM_ENABLED, crPlugin.isEnabled());
        plugParams.put(PLUGINPARAM_DESCRIPTION, crPlugin.getDescription());
        return plugParams;
    }

    /**
     * Appends a plugin row with enabled flag, class name, full CRPlugin JSON and the type as a
     * string, which is always 0 here because convertToPlugin fixes it.
     */
    private void receiveNewPlug(final Map<String, Object> plugParams) {
        final CRPlugin crPlugin = convertToPlugin(plugParams);
        final String pluginJson = SerializationUtils.toJsonString(crPlugin);
        final IDataModel model = this.getView().getModel();
        final int row = model.createNewEntryRow("pluginentity");
        model.setValue("pluginenable", crPlugin.isEnabled(), row);
        model.setValue("classname", crPlugin.getClassName(), row);
        model.setValue("pluginjson", pluginJson, row);
        model.setValue("plugintype", String.valueOf(crPlugin.getType()), row);
    }

    /**
     * 转换成插件
     */
    private CRPlugin convertToPlugin(final Map<String, Object> plugParams) {
        CRPlugin crPlugin = new CRPlugin();
        crPlugin.setClassName((String) plugParams.get(PLUGINPARAM_CLASSNAME));
        crPlugin.setEnabled((Boolean) plugParams.get(PLUGINPARAM_ENABLED));
        crPlugin.setType(0);
        crPlugin.setDescription((String) plugParams.get(PLUGINPARAM_DESCRIPTION));
        return crPlugin;
    }

    /**
     * Updates the plugin row that is current when the form closes, not the rowKey passed to the
     * form; the plugin type column is left as it was.
     */
    private void receiveModifyPlug(final Map<String, Object> plugParams) {
        if (plugParams != null) {
            final CRPlugin crPlugin = convertToPlugin(plugParams);
            final String pluginJson = SerializationUtils.toJsonString(crPlugin);
            final IDataModel model = this.getView().getModel();
            final int row = model.getEntryCurrentRowIndex("pluginentity");
            model.setValue("pluginenable", crPlugin.isEnabled(), row);
            model.setValue("classname", crPlugin.getClassName(), row);
            model.setValue("pluginjson", pluginJson, row);
        }
    }

    /**
     * The clear link on a mapping row empties both the source key and its caption with empty
     * strings.
     */
    @Override
    public void hyperLinkClick(final HyperLinkClickEvent e) {
        final String fieldKey = e.getFieldName();
        final int row = e.getRowIndex();
        switch (fieldKey) {
            case "clearsourcefield":
                getModel().setValue("sourcefield","",row);
                getModel().setValue("sourcefieldname", "", row);
                break;
            default:
                break;
        }
    }

    /**
     * The area filter grid is not bound to a model field, so on save its current condition is
     * serialized into areaconditionjson_tag; afterBindData loads it back into the grid.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if("save".equals(key)) {
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("areafilter");
            FilterCondition areaCondition = filterGrid.getFilterGridState().getFilterCondition();
            String areaConditionJsonStr = SerializationUtils.toJsonString(areaCondition);
            getModel().setValue("areaconditionjson_tag", areaConditionJsonStr);
        }

    }

    /**
     * Filter columns must be set before binding so the condition loaded in afterBindData can map
     * to the source bill's columns.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        setFilterGrid();
        setRowCancelVisible();
    }

    /**
     * Restores view state after loading: the saved area condition goes back into the filter grid,
     * and each validation row's isenable and desc are rebuilt from its rule JSON. The description
     * is a per-language Map read in the current language, or used as plain text otherwise. The
     * data-changed flag is then reset so these derived values do not mark a freshly opened bill as
     * modified. Combo options and enable states follow.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.initAreaConditionToFilterGrid();
        //初始化校验表格
        final int validrowcount = getModel().getEntryEntity("validentity").getRowCount();
        if (validrowcount > 0) {
            final IDataModel model = this.getModel();
            for (int i = 0; i < validrowcount; i++) {
                final String validjson = model.getValue("validconditionjson_tag", i).toString();
                if (!StringUtils.isBlank(validjson)) {
                    final Map<String, Object> rule = (Map<String, Object>) SerializationUtils.fromJsonString(validjson,
                            Map.class);
                    model.setValue("isenable", (Boolean) rule.get(PLUGINPARAM_ENABLED), i);
                    if (rule.get(PLUGINPARAM_DESCRIPTION) instanceof Map<?, ?>) {
                        model.setValue("desc",
                                ((Map) rule.get(PLUGINPARAM_DESCRIPTION)).get(Lang.get().toString()), i);
                    } else {
                        model.setValue("desc", rule.get(PLUGINPARAM_DESCRIPTION).toString(), i);
                    }
                }
            }
            getModel().setDataChanged(false);
        }

        String changeType = (String) getModel().getValue("changetype");
        setChaneComboItems();

        // With a source bill, revise type reapplies canrevise locks and refreshes captions; every
        // other type reapplies the mapping locks.
        if (getModel().getValue("srcbill") != null ){
            if(BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
                setReviseFieldEnable();
                fullReviseFieldName();
            } else {
                setChangeFieldEnable();
            }
        }
    }

    /**
     * Hides and disables the rowcancel column by default, and shows it only for change type on
     * conm_purcontract, or for change or batch change type on pm_purorderbill. Because && binds
     * tighter than ||, batch change on conm_purcontract stays hidden.
     */
    private void setRowCancelVisible() {
        this.getView().setVisible(false, "rowcancel");
        this.getView().setEnable(false, "rowcancel");
        final Object srcBill = getModel().getValue("srcbill");
        if(srcBill == null) {
            return;
        }
        final String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
        final String changeType = (String) getModel().getValue("changetype");
        if(srcBillId == null || srcBillId.isEmpty() || changeType == null || changeType.isEmpty()) {
            return;
        }
        if (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) && "conm_purcontract".equals(srcBillId)
                || (BillChangeTypeEnum.CHANGE.getValue().equals(changeType) || BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType))
                && "pm_purorderbill".equals(srcBillId)) {
            this.getView().setVisible(true, "rowcancel");
            this.getView().setEnable(true, "rowcancel");
        }
    }

    /**
     * Points the area filter grid at the source bill's entity and its filter columns, or clears
     * them when there is no source bill; unlike clearDatas it keeps the current condition.
     */
    public void setFilterGrid() {
        FilterGrid filterGrid = (FilterGrid) this.getView().getControl("areafilter");
        final Object srcbillObj = getModel().getValue("srcbill");
        if(srcbillObj == null) {
            filterGrid.setEntityNumber(null);
            filterGrid.setFilterColumns(Collections.emptyList());
            return;
        }
        final DynamicObject sourceBill = (DynamicObject)srcbillObj;
        final String srcbill = (String) sourceBill.getPkValue();
        filterGrid.setEntityNumber(srcbill);
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(srcbill);
        String entityNumber = dataEntityType.getName();
        if (StringUtils.isNotBlank(entityNumber)) {
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
            EntityTypeUtil helper = new EntityTypeUtil();
            List<Map<String, Object>> cols = helper.getFilterColumns(entityType, false);
            filterGrid.setFilterColumns(cols);
            filterGrid.setEntityNumber(entityNumber);
            this.getView().updateView("areafilter");
        }
    }

    /**
     * Recomputes each revise row's caption from the source bill metadata and writes it straight
     * onto the entry object, then refreshes the grid. The data-changed flag is cleared at the end,
     * also when no source bill is set.
     */
    private void fullReviseFieldName() {
        DynamicObject srcBill = (DynamicObject) getModel().getValue("srcbill");
        if(srcBill != null) {
            DynamicObjectCollection entrys = getModel().getEntryEntity("revisefields");
            if(entrys != null) {
                for(DynamicObject entry : entrys) {
                    String fieldId = entry.getString("revisefield");
                    if(fieldId != null) {
                        MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());
                        String fieldFullName = EntityParseHelper.buildPropFullCaption(sourceEntityType, fieldId);
                        if(StringUtils.isNotEmpty(fieldFullName))
                            entry.set("revisefieldname", fieldFullName);
                    }
                }
                this.getView().updateView("revisefields");
            }
        }
        this.getView().getModel().setDataChanged(false);
    }

    /**
     * A blank stored condition gives an empty FilterCondition, so the grid is always given a
     * value.
     */
    private void initAreaConditionToFilterGrid() {
        String areaCondition = (String)getModel().getValue("areaconditionjson_tag");
        FilterCondition condition = null;
        if(StringUtils.isBlank(areaCondition)) {
            condition = new FilterCondition();
        } else {
            condition = (FilterCondition)SerializationUtils.fromJsonString(areaCondition, FilterCondition.class);
        }
        FilterGrid areaFilter = (FilterGrid)getControl("areafilter");
        areaFilter.SetValue(condition);
    }

    /**
     * Builds the metadata context for the validation editor: the entity number is turned into a
     * metadata id, runtime metadata is read, and each item becomes a map of its class simple name,
     * Id, ParentId, Key and Name.
     */
    private List<Map<String, Object>> buildDesignContext(final DynamicObject entityBill) {
        final List<Map<String, Object>> metaItems = new ArrayList<>(10);
        String entityBillId = MetadataDao.getIdByNumber(entityBill.getPkValue().toString(),
                MetaCategory.Entity);
        final EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(entityBillId,
                MetaCategory.Entity);
        for (final EntityItem<?> item : entityMetadata.getItems()) {
            Map<String, Object> entityItem = new HashMap<>(16);
            entityItem.put("_Type_", item.getClass().getSimpleName());
            entityItem.put("Id", item.getId());
            entityItem.put("ParentId", item.getParentId());
            entityItem.put("Key", item.getKey());
            entityItem.put("Name", item.getName().toString());
            metaItems.add(entityItem);
        }
        return metaItems;
    }

    /**
     * Sets the option lists of check timing and update type for the change type. Revise offers
     * REVISESAVE, REVISESUBMIT and REVISEVALID, and SAVE and REVISE. Any other type, including
     * none, offers SUBMIT, AUDIT and BIZVALID, and AUTO and MANUAL. propertyChanged picks its
     * default values from these lists.
     */
    private void setChaneComboItems() {
        ComboEdit checkTime = (ComboEdit)getControl("validoptype");
        List<ComboItem> checkTimeData = new ArrayList<>( 8);
        ComboEdit updateType = (ComboEdit)getControl("updatetype");
        List<ComboItem> updateTypeData = new ArrayList<>( 8);
        String changeType = (String) getModel().getValue("changetype");

        if (BillChangeTypeEnum.REVISE.getValue().equals(changeType)) {
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.REVISESAVE.getName()), CheckTimeEnum.REVISESAVE.getValue()));
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.REVISESUBMIT.getName()), CheckTimeEnum.REVISESUBMIT.getValue()));
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.REVISEVALID.getName()), CheckTimeEnum.REVISEVALID.getValue()));
            checkTime.setComboItems(checkTimeData);
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.SAVE.getName()), ValidTimeEnum.SAVE.getValue()));
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.REVISE.getName()), ValidTimeEnum.REVISE.getValue()));
            updateType.setComboItems(updateTypeData);

        } else {
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.SUBMIT.getName()), CheckTimeEnum.SUBMIT.getValue()));
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.AUDIT.getName()), CheckTimeEnum.AUDIT.getValue()));
            checkTimeData.add(new ComboItem(new LocaleString(CheckTimeEnum.BIZVALID.getName()), CheckTimeEnum.BIZVALID.getValue()));
            checkTime.setComboItems(checkTimeData);
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.AUTO.getName()), ValidTimeEnum.AUTO.getValue()));
            updateTypeData.add(new ComboItem(new LocaleString(ValidTimeEnum.MANUAL.getName()), ValidTimeEnum.MANUAL.getValue()));
            updateType.setComboItems(updateTypeData);
        }
    }
}
