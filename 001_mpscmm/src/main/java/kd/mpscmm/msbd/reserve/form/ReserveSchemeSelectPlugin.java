/*
 * Lets the user pick a reserve scheme for one bill, named by the custom parameters billName and
 * billId, before manual reservation. preOpenForm refuses to open when the bill cannot be loaded or
 * when ReserveHelper reports reserve records on related bills. afterCreateNewData fills the
 * schemelist combo with the schemes ColsMapHelper returns and preselects the first. On btn_ok the
 * chosen scheme's aggregate flag is checked against existing reserve records of the bill and its
 * source bills, so total and detail reservation are not mixed on one bill. If the check passes,
 * the choice is returned to the parent and msmod_manulreserve opens with the same parameters.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

public class ReserveSchemeSelectPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btn_ok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String billName = (String) this.getView().getFormShowParameter().getCustomParam("billName");
        // billId is parsed through toString, so the parameter must hold a decimal number.
        Long billId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("billId").toString());

        // 获取预留方案列表
        List<ComboItem> entryItems = ColsMapHelper.getEffectiveSchemeItem(billName, billId);

        // With no schemes returned the combo stays empty, and btn_ok then stops at the
        // empty-scheme check.
        if (entryItems.size() > 0) {
            ComboEdit combo = this.getControl("schemelist");
            combo.setComboItems(entryItems);

            this.getModel().setValue("schemelist", entryItems.get(0).getValue());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        if (key.equals("btn_ok")) {
            Object schemeId = this.getModel().getValue("schemelist");
            if (ObjectUtils.isEmpty(schemeId)) {
                this.getView().showErrorNotification(ResManager.loadKDString("未选择预留方案，不允许做预留操作。", "ReserveSchemeSelectPlugin_1", "mpscmm-mscommon-reserve"));
                return;
            }

            QFilter qFilter = new QFilter("id", "=", Long.valueOf(schemeId.toString()));
            DynamicObject selectScheme = QueryServiceHelper.queryOne("msmod_reserve_scheme", "aggregate", qFilter.toArray());
            boolean isAggregate = selectScheme.getBoolean("aggregate");
            Long billId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam("billId").toString());
            String billName = (String) this.getView().getFormShowParameter().getCustomParam("billName");
            // Collects the source bill ids of every entry and adds the bill itself; bill 10 with
            // sources 3 and 4 gives {3, 4, 10}.
            Map<Long, Set<Long>> srcIdsMap = ReserveHelper.getSrcBotpIds(billName, new Long[]{billId});
            Set<Long> srcBillIds = new HashSet<>(16);
            for (Set<Long> srcIds : srcIdsMap.values()) {
                srcBillIds.addAll(srcIds);
            }
            srcBillIds.add(billId);

            QFilter reserveFilter = new QFilter("bill_id", "in", srcBillIds);
            // Records with bal_id 0 count as total reservations. An aggregate scheme is refused
            // when any detail record (nonzero bal_id) exists, and a detail scheme when any total
            // record exists.
            if (isAggregate) {
                reserveFilter.and("bal_id", "!=", 0);
                if (QueryServiceHelper.exists("msmod_reserve_record", reserveFilter.toArray())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本单据已存在明细预留记录，不允许再进行总量预留，请更换预留方案。", "ReserveSchemeSelectPlugin_5", "mpscmm-mscommon-reserve"));
                    return;
                }
            } else {
                reserveFilter.and("bal_id", "=", 0);
                if (QueryServiceHelper.exists("msmod_reserve_record", reserveFilter.toArray())) {
                    this.getView().showErrorNotification(ResManager.loadKDString("本单据已存在总量预留记录，不允许再进行明细预留，请更换预留方案。", "ReserveSchemeSelectPlugin_6", "mpscmm-mscommon-reserve"));
                    return;
                }
            }

            // All values are strings; billName, billId and billEntryIds are cast to String, so the
            // caller must pass them as strings.
            Map<String, String> returnData = new HashMap<>(8);
            returnData.put("schemeId", String.valueOf(schemeId));
            returnData.put("billName", (String) this.getView().getFormShowParameter().getCustomParam("billName"));
            returnData.put("billId", (String) this.getView().getFormShowParameter().getCustomParam("billId"));
            returnData.put("billEntryIds", (String) this.getView().getFormShowParameter().getCustomParam("billEntryIds"));
            this.getView().returnDataToParent(returnData);
            // 选择方案后打开手工预留界面（调用方未设关闭回调，返回数据会丢失）
            FormShowParameter mainParam = new FormShowParameter();
            mainParam.setFormId("msmod_manulreserve");
            mainParam.setCustomParams(new HashMap<>(returnData));
            (this.getView().getParentView() == null ? this.getView() : this.getView().getParentView()).showForm(mainParam);

            this.getView().close();
        }
    }

    /**
     * 打开窗体前事件
     *
     * @param e
     */
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Both checks throw KDBizException with a localized message instead of letting the form
        // open.
        FormShowParameter formParam = e.getFormShowParameter();

        DynamicObject requestBill = BusinessDataServiceHelper
                .loadSingleFromCache(Long.valueOf((String) formParam.getCustomParam("billId")), formParam.getCustomParam("billName").toString());

        // Null means no bill with this id could be loaded for the given entity name.
        if (requestBill == null) {
            throw new KDBizException(ResManager.loadKDString("请选择有效的单据。", "ReserveSchemeSelectPlugin_3", "mpscmm-mscommon-reserve"));
        }

        // 判断关联单据是否存在预留记录，存在则不允许预留
        long billId = Long.parseLong((String) formParam.getCustomParam("billId"));
        // A non-null message means a related bill already has reserve records; the message is what
        // the user sees.
        String exitReserveRecordMsg = ReserveHelper.checkBOTPExitReserveRecord((String) formParam.getCustomParam("billName"), billId);
        if (exitReserveRecordMsg != null) {
            throw new KDBizException(exitReserveRecordMsg);
        }
    }
}
