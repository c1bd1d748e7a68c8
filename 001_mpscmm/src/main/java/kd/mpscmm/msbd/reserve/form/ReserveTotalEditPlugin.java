/*
 * Runs the single total-reservation settings form. preOpenForm always points it at one fixed
 * record, setDimension fills the dim combo from inventory fields that also exist in the
 * reservation record and the aggregate balance, and beforeBindData locks editing unless a
 * modify-permission check passes. Enabling, disabling, the compatible-detail flag, quantity
 * recalculation and stock initialisation each show a confirm dialog first. confirmCallBack then
 * applies the answer and saves the record so the stored state matches the screen; stock
 * initialisation also starts a background task and opens a progress form. The isinit field is
 * shared progress state: 3 while initialisation is being started, 0 after enabling, disabling or a
 * failed start, and only 1 lets recalculation run.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.helper.AggregateCfgHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;
import kd.mpscmm.msbd.reserve.business.helper.QtyInitTask;

/**
 * @description: 总量预留设置
 */
public class ReserveTotalEditPlugin extends AbstractBillPlugIn {

    //总量预留设置id
    private final static long recordId = 1406552222187325440L;

    /**
     * Form id of the modal progress window, opened both from the viewprocess link and after a
     * stock initialisation starts. Both callers pass recordId and register the "qtyinit" close
     * callback, so closedCallBack refreshes isinit when the window closes.
     */
    private String initInfoEntity = "msmod_reserve_init";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only these two link controls reach click. The qtyinit and reserveinit buttons arrive as
        // operations through afterDoOperation instead.
        this.addClickListeners("viewrule", "viewprocess");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String fieldKey = control.getKey();
        switch (fieldKey) {
            case "viewrule":
                // Opens the balance update rule list in a new main tab with no close callback, so
                // closing that list does not refresh this form.
                ListShowParameter fsp = new ListShowParameter();
                fsp.setBillFormId("bal_balanceupdaterule");
                fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(fsp);
                break;
            case "viewprocess":
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(initInfoEntity);
                showParameter.setCustomParam("recordId", recordId);
                // closedCallBack does not look at the callback id, so any close of this window
                // reloads isinit from the stored record.
                showParameter.setCloseCallBack(new CloseCallBack(this, "qtyinit"));
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        String appNumber = this.getView().getFormShowParameter().getAppId();
        long orgId = RequestContext.get().getOrgId();
        //后端维度判断: 有总量预留设置的修改权限才可有界面的编辑权限
        int isPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
                orgId, appNumber, "msmod_total_reserveset", "4715a0df000000ac");
        // Any result other than 1 counts as no permission. dim, isenable, compatibledetail and the
        // entry grid are locked and save is hidden, but the form still opens read-only with an
        // error notice.
        if (isPermission != 1) {
            this.getView().setEnable(Boolean.FALSE, "dim");
            this.getView().updateView("dim");
            this.getView().setEnable(Boolean.FALSE, "isenable");
            this.getView().updateView("isenable");
            this.getView().setEnable(Boolean.FALSE, "compatibledetail");
            this.getView().updateView("compatibledetail");
            this.getView().setEnable(Boolean.FALSE, "entryentity");
            this.getView().updateView("entryentity");
            this.getView().setVisible(Boolean.FALSE, "bar_save");
            this.getView().showErrorNotification(ResManager.loadKDString("无“总量预留设置”的“修改”权限，请联系管理员。",
                    "ReserveTotalEditPlugin_7", "mpscmm-mscommon-reserve"));
        }

        // The dim combo items are computed from metadata on every load rather than stored, so they
        // are rebuilt before the bound value is shown.
        this.setDimension();
        this.inItDimension(model);
        String initStatus = (String) this.getModel().getValue("isinit");
        // isinit must hold a numeric string, because parseInt throws on null or text. Example: "3"
        // shows viewprocess and disables qtyinit; "1" hides viewprocess and disables qtyinit; "0"
        // or "2" hides viewprocess and leaves qtyinit as it is.
        int status = Integer.parseInt(initStatus);
        if (status > 2) {
            this.getView().setVisible(true, "viewprocess");
        } else {
            this.getView().setVisible(false, "viewprocess");
        }
        //存量初始化按钮
        if (status == 1 || status == 3 || status == 4) {
            this.getView().setEnable(Boolean.FALSE, "qtyinit");
        }
    }

    /**
     * 初始化维度是否可编辑
     */
    private void inItDimension(IDataModel model) {
        // isenable is unboxed, so a null value would throw. When it is enabled, dim is locked and
        // compatibledetail is shown; when it is disabled, compatibledetail is hidden and dim's
        // enabled state is left unchanged.
        Boolean value = (Boolean) model.getValue("isenable");
        if (value) {
            this.getView().setEnable(!value, "dim");
            this.getView().setVisible(value, "compatibledetail");
        } else {
            this.getView().setVisible(value, "compatibledetail");
            this.getView().updateView("compatibledetail");
        }
    }

    /*
     * 预留数量重算、存量初始化操作
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // Both operations only raise a confirm here. The real work runs in confirmCallBack under
        // the same callback id, so the operation finishing does not mean recalculation or
        // initialisation has happened.
        if (StringUtils.equals("reserveinit", operateKey)) {
            String isInIt = (String) this.getModel().getValue("isinit");
            // Recalculation needs isinit to be exactly "1". A value of "0" or "3" (start in
            // progress) is refused with a notification and no dialog.
            if (!"1".equals(isInIt)){
                String msg = ResManager.loadKDString("请确认已启用总量预留，并且已初始化。",
                        "ReserveTotalEditPlugin_5", "mpscmm-mscommon-reserve");
                this.getView().showErrorNotification(msg);
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("reserveinit", this);
            //点击了预留数量初始化,进行二次确认
            this.getView().showConfirm(ResManager.loadKDString("预留数量重算将重算总量预留余额表的预留数量，确定要重算吗？",
                    "ReserveTotalEditPlugin_10", "mpscmm-mscommon-reserve"), MessageBoxOptions.OKCancel, confirmCallBacks);
        } else if (StringUtils.equals("qtyinit", operateKey)) {
            //存量初始化
            Boolean isEnable = (Boolean) this.getModel().getValue("isenable");
            // Initialisation is refused while total reservation is off. A null isenable would
            // throw on unboxing.
            if (!isEnable){
                String msg = ResManager.loadKDString("请先启用总量预留。",
                        "ReserveTotalEditPlugin_4", "mpscmm-mscommon-reserve");
                this.getView().showErrorNotification(msg);
                return;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("qtyinit", this);
            //存量初始化前先二次确认
            this.getView().showConfirm(ResManager.loadKDString(
                    "初始化会重算总量预留余额表的库存量和预留量，库存量重算是通过余额模型重算功能，初始化前请检查总量预留余额表的余额更新规则。确定要初始化吗？",
                    "ReserveTotalEditPlugin_1", "mpscmm-mscommon-reserve"), MessageBoxOptions.OKCancel, confirmCallBacks);
        }
    }

    /**
     * 判断静态字段是否有未包含在总量预留维度中的
     */
    private boolean isDimFit() {
        // Returns true when at least one staticfield entry is missing from dim, meaning a required
        // dimension was removed. Example: dim "a,b,c" with staticfield "a,b" gives false, while
        // dim "a,c" gives true because b is missing. Matching is exact after splitting on commas,
        // so spaces count; a null dim or staticfield throws.
        String dim = (String) this.getModel().getValue("dim");
        List<String> dimList = Arrays.asList(dim.split(","));
        String staticField = (String) this.getModel().getValue("staticfield");
        List<String> staticFieldList = Arrays.asList(staticField.split(","));
        for (String field : staticFieldList) {
            if (!dimList.contains(field)){
                return true;
            }
        }
        return false;
    }

    /**
     * 总量预留维度设置
     */
    private void setDimension() {
        // Candidate dimensions come from the standard inventory field entity. The record and
        // aggregate-balance field maps are only used to test whether each candidate has a
        // counterpart there.
        Map<String, IDataEntityProperty> invFieldMap = MetadataServiceHelper.getDataEntityType("msmod_std_inv_field")
                .getAllFields();
        Map<String, IDataEntityProperty> recordFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record")
                .getAllFields();
        Map<String, IDataEntityProperty> reserveAggFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserveaggre")
                .getAllFields();
        List<ComboItem> comboItems = new ArrayList<>(16);
        // Maps each inventory field name to its aggregate-balance column, as configured for that
        // pair of entities.
        Map<String, String> colMap = ColsMapHelper
                .findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        for (Map.Entry<String, IDataEntityProperty> entry : invFieldMap.entrySet()) {
            IDataEntityProperty fieldProperty = entry.getValue();
            //非数值字段，且在预留记录和总量预留余额表中都有对应字段，才可作为维度
            boolean isBigDecimal = this.checkIfBigDecimalField(entry.getKey());
            boolean recordToInvMap = this.checkInvInRecordField(entry.getKey(), recordFieldMap);
            boolean isReserveAggField = this.checkReserveAggField(colMap, entry.getKey(), reserveAggFieldMap);
            // A field becomes a dim option only when all three tests pass. Example: inventory
            // field k qualifies if it is not a BigDecimal, the record has s_k, and colMap maps k
            // to a name the aggregate balance has. The item value is the property name and the
            // label is the display name in the current locale.
            if (!isBigDecimal && recordToInvMap && isReserveAggField){
                String name = fieldProperty.getName();
                String localeValue = fieldProperty.getDisplayName().getLocaleValue();
                ComboItem comboItem = new ComboItem(new LocaleString(localeValue), name);
                comboItems.add(comboItem);
            }
        }
        ComboEdit comboEdit = (ComboEdit) this.getControl("dim");
        // Replaces the whole item list on each call, so items from an earlier load do not pile up.
        comboEdit.setComboItems(comboItems);
    }

    /**
     * 判断字段映射后是否为总量预留余额表的字段
     */
    private boolean checkReserveAggField(Map<String, String> colMap, String key, Map<String, IDataEntityProperty> reserveAggFieldMap) {
        List<String> reserveAggFieldList = new ArrayList<>(reserveAggFieldMap.size());
        for (Map.Entry<String, IDataEntityProperty> entry : reserveAggFieldMap.entrySet()) {
            reserveAggFieldList.add(entry.getKey());
        }
        // True only when the name that key maps to through colMap is one of the aggregate
        // balance's field keys.
        if (reserveAggFieldList.contains(colMap.get(key))) {
            return true;
        }
        return false;
    }

    /**
     * 校验字段在预留记录表中是否存在
     */
    private boolean checkInvInRecordField(String key, Map<String, IDataEntityProperty> recordFieldMap) {
        List<String> recordFieldList = new ArrayList<>(recordFieldMap.size());
        for (Map.Entry<String, IDataEntityProperty> entry : recordFieldMap.entrySet()) {
            recordFieldList.add(entry.getKey());
        }
        // Record fields carry an s_ prefix, so inventory field k matches record field s_k; no
        // other mapping is consulted.
        String recordField = "s_" + key;
        if (recordFieldList.contains(recordField)) {
            return true;
        }
        return false;
    }

    /**
     * 启用总量预留、兼容明细预留字段变更处理
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the handler treats both fields as
        // single-valued header fields.
        Object newValue = valueSet[0].getNewValue();
        switch (key) {
            case "isenable": {
                //启用时，维度字段值不可为空
                String dim = (String) this.getModel().getValue("dim");
                // The empty-dim check runs on every isenable change, both on and off, and pushes
                // the value back to false.
                if (StringUtils.isEmpty(dim)) {
                    this.getView().showErrorNotification(ResManager.loadKDString
                            ("请填写总量预留维度。", "ReserveTotalValidator_2", "mpscmm-mscommon-reserve"));
                    this.getModel().setValue("isenable", Boolean.FALSE);
                    this.getView().updateView("isenable");
                    return;
                }
                boolean isDim = this.isDimFit();
                if (StringUtils.isEmpty(dim) || isDim) {
                    this.getView().showErrorNotification(ResManager.loadKDString
                            ("不允许取消物料、基本单位基础总量预留维度。",
                                    "ReserveTotalValidator_0", "mpscmm-mscommon-reserve"));
                    // The reset is bracketed by beginInit and endInit, the same bracket the
                    // callbacks use around programmatic value changes.
                    this.getModel().beginInit();
                    this.getModel().setValue("isenable", Boolean.FALSE);
                    this.getView().updateView("isenable");
                    this.getModel().endInit();
                    return;
                }

                // On enable, dim locks and qtyinit is enabled before the user answers. A cancel is
                // undone later in setWhetherToEnable.
                if ((Boolean) newValue) {
                    this.getView().setEnable(Boolean.FALSE, "dim");
                    this.getView().updateView("dim");
                    this.getView().setEnable(Boolean.TRUE, "qtyinit");
                    //二次确认，是否启用总量预留
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isEnable", this);
                    this.getView().showConfirm(ResManager.
                                    loadKDString("启用总量预留后，总量预留维度不允许修改，确定要启用吗？",
                                            "ReserveTotalEditPlugin_2", "mpscmm-mscommon-reserve"),
                            MessageBoxOptions.OKCancel, confirmCallBacks);
                } else {
                    //二次确认，是否禁用总量预留
                    this.getView().setEnable(Boolean.TRUE, "dim");
                    this.getView().updateView("dim");
                    // Disabling only clears reservation data once it is confirmed. Until then dim
                    // is already unlocked, and a cancel locks it again in setWhetherToUnEnable.
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("isUnEnable", this);
                    this.getView().showConfirm(ResManager.
                                    loadKDString("禁用总量预留会清空总量预留的预留记录，确定要禁用吗？",
                                            "ReserveTotalEditPlugin_3", "mpscmm-mscommon-reserve"),
                            MessageBoxOptions.OKCancel, confirmCallBacks);
                }
                break;
            }
            case "compatibledetail": {
                // Only switching compatibledetail on asks for confirmation; switching it off takes
                // effect with no dialog.
                if ((Boolean) newValue) {
                    ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("compatibledetail", this);
                    this.getView().showConfirm(ResManager.loadKDString(
                            "开启后，明细预留方案.预留策略.非预计入预留规则要配置所有总量预留维度的供需匹配关系，确定要启用吗？",
                            "ReserveTotalEditPlugin_6", "mpscmm-mscommon-reserve"),
                            MessageBoxOptions.OKCancel, confirmCallBacks);
                }
                break;
            }
            default:
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e){
        super.preOpenForm(e);
        //修改进入显示的单据编号,加上配置信息id;
        BaseShowParameter formShowParameter = (BaseShowParameter) e.getFormShowParameter();
        // Forces the form onto recordId whatever key the caller passed, so every user edits the
        // same settings record.
        formShowParameter.setPkId(recordId);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        // Each case below saves this data object after changing model values, so those edits reach
        // the database.
        DynamicObject entity = this.getModel().getDataEntity(true);

        switch (callBackId) {
            case "isEnable": {
                // KDBizException from either step sets isenable back to false and unlocks dim.
                // checkDimMapping reports mapping gaps through a notification and its own reset,
                // not by throwing.
                try {
                    //初始业务数据处理
                    this.setWhetherToEnable(result);
                    //检查维度是否匹配
                    this.checkDimMapping();
                } catch (KDBizException exception) {
                    this.getModel().beginInit();
                    this.getModel().setValue("isenable", Boolean.FALSE);
                    this.getView().updateView("isenable");
                    this.getView().setEnable(Boolean.TRUE, "dim");
                    this.getView().updateView("dim");
                    this.getModel().endInit();
                    this.getView().showTipNotification(exception.getMessage());
                }
                //是都开启了明细预留方案.预留策略.非预计入预留规则的兼容字段
                Boolean isEnable = (Boolean) this.getModel().getValue("isenable");
                // isenable is read again here because a cancel, an exception or a failed mapping
                // check may have cleared it. If it is still on, isinit goes to 0, the quantity
                // status to 3 and the reserve status to 0. Otherwise compatibledetail is hidden.
                if (isEnable){
                    this.getView().setVisible(Boolean.TRUE, "compatibledetail");
                    this.getView().updateView("compatibledetail");
                    this.getModel().setValue("isinit", "0");
                    this.getModel().setValue("qtyinitstatus", "3");
                    this.getModel().setValue("reserveinitstatus", "0");
                    this.getView().updateView("isinit");
                    this.getView().updateView("qtyinitstatus");
                    this.getView().updateView("reserveinitstatus");
                    entity.set("qtyinitstatus", "3");
                    entity.set("reserveinitstatus", "0");
                }else{
                    this.getView().setVisible(Boolean.FALSE, "compatibledetail");
                    this.getView().updateView("compatibledetail");
                }
                //保存启用状态，界面状态要与数据库状态同步，实在情况不保存后台会用界面数据去判断配置信息
                SaveServiceHelper.save(new DynamicObject[]{entity});
                break;
            }
            case "isUnEnable": {
                this.setWhetherToUnEnable(result);
                //保存启用状态，界面状态要与数据库状态同步，实在情况不保存后台会用界面数据去判断配置信息
                SaveServiceHelper.save(new DynamicObject[]{entity});
                //存量初化即预留余额表数据，要同界面及配置表的存量状态
                Boolean isUnEnable = (Boolean) this.getModel().getValue("isenable");
                // When disabling was confirmed, isenable is false. The stored record is then
                // loaded by id, its three status fields are set to "0" and saved on their own, and
                // qtyinit is left enabled for a later initialisation.
                if (!isUnEnable){
                    this.getModel().setValue("isinit", "0");
                    this.getView().updateView("isinit");
                    this.getView().setEnable(Boolean.TRUE, "qtyinit");
                    this.getView().updateView("qtyinit");
                    this.getView().setVisible(false, "viewprocess");
                    this.getView().updateView("viewprocess");
                    QFilter qFilter = new QFilter("id", "=", recordId);
                    DynamicObject cfgObj = BusinessDataServiceHelper.
                            loadSingle("msmod_total_reserveset", qFilter.toArray());
                    cfgObj.set("isinit", "0");
                    cfgObj.set("qtyinitstatus", "0");
                    cfgObj.set("reserveinitstatus", "0");
                    SaveServiceHelper.save(new DynamicObject[]{cfgObj});
                }
                break;
            }
            case "reserveinit": {
                // Only the Yes result runs anything; any other answer leaves state untouched.
                if (MessageBoxResult.Yes.equals(result)) {
                    // reserveQtyInit runs synchronously, before isinit is set to 1 and the entity
                    // is saved.
                    AggregateCfgHelper.reserveQtyInit();
                    this.getModel().setValue("isinit","1");
                    this.getView().setVisible(false, "viewprocess");
                    SaveServiceHelper.save(new DynamicObject[]{entity});
                }
                break;
            }
            case "qtyinit": {
                if (MessageBoxResult.Yes.equals(result)) {
                    // A cancelled dialog does nothing, and isinit keeps its value.
                    this.calInvCount(entity);
                }
                break;
            }
            case "compatibledetail": {
                if (MessageBoxResult.Yes.equals(result)) {
                    // Cancel turns the checkbox back off. If this fires propertyChanged, the
                    // compatibledetail case does nothing for false values.
                    this.getModel().setValue("compatibledetail", Boolean.TRUE);
                } else {
                    this.getModel().setValue("compatibledetail", Boolean.FALSE);
                    this.getView().updateView("compatibledetail");
                }
                break;
            }
            default:
        }
    }

    /**
     * 总量预留与标准库存字段值校验
     */
    private void checkDimMapping() {
        //源字段
        Set<Object> balNameSet = AggregateCfgHelper.getBalanceTable();
        // Each balance source from getBalanceTable must map every aggregateField dimension to the
        // standard inventory field entity.
        for (Object srcId : balNameSet) {
            //字段匹配关系
            Map<String, String> colMap = ColsMapHelper.
                    findBillColMaps(srcId.toString(), "msmod_std_inv_field").getBalColMap();
            //总量汇总设置，目标字段
            Map<String, Object> aggregateConfig = ReserveAggregateHelper.getAggregateConfig();
            List<String> dimList = (List<String>) aggregateConfig.get("aggregateField");
            //校验
            StringBuilder errDimSb = new StringBuilder();
            for (String dim : dimList) {
                // A dimension missing from the source's column map, or mapped to null, counts as
                // unmapped.
                if (colMap.get(dim) == null) {
                    errDimSb.append(dim).append(",");
                }
            }
            // Trims the trailing comma. Example: unmapped a and b build "a,b,", which becomes
            // "a,b".
            if (errDimSb.length() > 1){
                errDimSb.deleteCharAt(errDimSb.length() - 1);
            }
            //返回错误提示，停止保存组织预留退出启用状态
            if (errDimSb.length() > 0) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "预留映射配置中预留供应模型没有配置以下字段映射：%1$s字段。",
                        "InItReserveAggHelper_2", "mpscmm-mscommon-reserve"), errDimSb.toString()));
                this.getModel().beginInit();
                this.getModel().setValue("isenable", Boolean.FALSE);
                this.getView().updateView("isenable");
                this.getView().setEnable(Boolean.TRUE, "dim");
                this.getView().updateView("dim");
                this.getModel().endInit();
                return;
            }
        }
    }

    /**
     * 存量初始化计算
     */
    private void calInvCount(DynamicObject entity) {
        // Status 3 marks a start in progress, which makes beforeBindData show viewprocess and
        // disable qtyinit. It returns to 0 if building the task fails.
        this.getModel().setValue("isinit","3");
        OperationResult operateResult = AggregateCfgHelper.buildCalTask(entity);
        // A null result counts as failure but shows no message.
        if (operateResult != null && operateResult.isSuccess()) {
            SaveServiceHelper.save(new DynamicObject[]{entity});
            this.getView().setVisible(true, "viewprocess");
            this.getView().setEnable(Boolean.FALSE,"qtyinit");
            // The work runs on a one-thread pool through QtyInitTask, and the form does not wait
            // for it. Progress is shown in the modal form, whose close triggers closedCallBack.
            ThreadPool threadPool = ThreadPools.newFixedThreadPool("ReserveTotalEditPlugin", 1);
            threadPool.submit(new QtyInitTask(entity));
            threadPool.close();

            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId(initInfoEntity);
            fsp.setCustomParam("recordId", recordId);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            fsp.setCloseCallBack(new CloseCallBack(this, "qtyinit"));
            this.getView().showForm(fsp);
        } else {
            this.getModel().setValue("isinit","0");
            if (operateResult != null){
                StringBuilder sb = new StringBuilder();
                // The error text is the result message followed by each non-null info's text, each
                // separated by three spaces.
                if (operateResult.getMessage() != null){
                    sb.append(operateResult.getMessage());
                }
                if (operateResult.getAllErrorOrValidateInfo() != null){
                    for (IOperateInfo info : operateResult.getAllErrorOrValidateInfo()){
                        if (info != null){
                            sb.append(info.toString()).append("   ");
                        }
                    }
                }
                this.getView().showErrorNotification(sb.toString());
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // isinit is taken from the stored record, not the model, so values saved while the modal
        // was open are shown. A value of "1" also hides the progress link.
        QFilter qFilter = new QFilter("id", "=", recordId);
        DynamicObject entity = BusinessDataServiceHelper.
                loadSingle("msmod_total_reserveset", qFilter.toArray());
        this.getModel().setValue("isinit", entity.getString("isinit"));
        this.getView().updateView("isinit");
        if ("1".equals(entity.getString("isinit"))) {
            this.getView().setVisible(false, "viewprocess");
            this.getView().updateView("viewprocess");
        }
    }

    /**
     * 是否直接启用
     */
    public void setWhetherToEnable(MessageBoxResult result) {
        // Yes keeps dim locked and qtyinit enabled; any other answer sets isenable back to false
        // and unlocks dim. Nothing is saved here, because the caller saves afterwards.
        this.getModel().beginInit();
        if (MessageBoxResult.Yes.equals(result)) {
            this.getView().setEnable(Boolean.FALSE, "dim");
            this.getView().updateView("dim");
            //兼容数据初化按钮启用
            this.getView().setEnable(Boolean.TRUE, "qtyinit");
            this.getView().updateView("qtyinit");
        } else {
            this.getModel().setValue("isenable", Boolean.FALSE);
            this.getView().setEnable(Boolean.TRUE, "dim");
            this.getView().updateView("dim");
            this.getView().updateView("isenable");
        }
        this.getModel().endInit();
    }

    /**
     * 是否直接禁用
     */
    public void setWhetherToUnEnable(MessageBoxResult result) {
        this.getModel().beginInit();
        // On Yes, clearReserveAgg runs at once, before the caller saves, and compatibledetail is
        // reset and hidden. Any other answer sets isenable back to true, relocks dim and shows
        // compatibledetail again.
        if (MessageBoxResult.Yes.equals(result)) {
            //清空总量预留数据
            AggregateCfgHelper.clearReserveAgg();
            this.getView().setEnable(Boolean.TRUE, "dim");
            this.getModel().setValue("compatibledetail", "0");
            this.getView().setVisible(Boolean.FALSE, "compatibledetail");
            this.getView().updateView("compatibledetail");
            this.getView().updateView("dim");
        } else {
            this.getModel().setValue("isenable", Boolean.TRUE);
            this.getView().setEnable(Boolean.FALSE, "dim");
            this.getView().setVisible(Boolean.TRUE, "compatibledetail");
            this.getView().updateView("compatibledetail");
            this.getView().updateView("dim");
            this.getView().updateView("isenable");
        }
        this.getModel().endInit();
    }

    /**
     * 判断字段的数据类型是否为数字
     */
    @SuppressWarnings("rawtypes")
    private boolean checkIfBigDecimalField(String sourceField){
        // dateField holds the numeric-type result.
        boolean dateField = false;
        IDataEntityProperty pro = null;
        MainEntityType curType = MetadataServiceHelper.
                getDataEntityType("msmod_std_inv_field");
        // A dotted path is followed segment by segment. Example: for "a.b", a is looked up in the
        // inventory field entity; if it is a BasedataProp, lookup moves to its base entity and b
        // is found there. A non-basedata or unknown segment stops the walk, and an unknown one
        // leaves pro null.
        if(sourceField != null && sourceField.contains(".")){
            String[] keys = StringUtils.split(sourceField, ".");
            for(int i = 0; i < keys.length; i++){
                IDataEntityProperty curPro = (IDataEntityProperty) curType.getAllFields().get(keys[i]);
                pro = curPro;
                if(!(pro instanceof BasedataProp)){
                    break;
                }
                String nextType = ((BasedataProp) curPro).getBaseEntityId();
                if(nextType != null){
                    curType = MetadataServiceHelper.getDataEntityType(nextType);
                }
            }
        }else{
            pro = (IDataEntityProperty) curType.getAllFields().get(sourceField);
        }
        // The test is a substring match on the property type name. Example: a BigDecimal property
        // returns true, while a String property, or a path that was not found, returns false.
        if(pro != null && pro.getPropertyType().getName().contains("BigDecimal")){
            dateField = true;
        }
        return dateField;
    }
}
