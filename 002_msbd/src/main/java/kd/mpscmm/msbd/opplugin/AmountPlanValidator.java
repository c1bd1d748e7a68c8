/*
 * Checks that a bill's plan amounts add up to its total, but only for bills whose organization has
 * the amount-plan check parameter turned on. The validation configuration map names the fields to
 * use: the entry collection, the row amount, the row change type, the bill total and the plan
 * type. preparePropertys asks for those fields plus org so they are loaded before validate runs.
 * validate first loads the parameter for every distinct org in the batch through batchGetAppParam.
 * It then sums the non-"C" rows of each enabled bill and adds an error when that sum differs from
 * the bill total.
 */
package kd.mpscmm.msbd.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.business.helper.SysParamHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class AmountPlanValidator extends AbstractValidator {
    /**
     * 系统id
     */
    private static final String APP_ID = "appid";
    /**
     * 视图
     */
    private static final String VIEW_TYPE = "viewtype";
    /**
     * Keys into the validation configuration map; the values stored under them are the actual
     * field names or plan type the checks use.
     */
    private static final String ENTRY_ID = "entrynum";
    private static final String ENTRY_AMOUNT = "amount";
    private static final String CHANGETYPE = "changetype";
    private static final String TOTALALLAMOUNT = "totalallamount";
    /**
     * Name of the per-organization system parameter that turns the amount-plan check on or off.
     */
    private static final String FAMOUNTPLANCHECK = "famountplancheck";
    private static final String PLANTYPE = "plantype";

    @Override
    public Set<String> preparePropertys() {
        Set<String> preparePropertys = super.preparePropertys();
        // If CommonUtils.isNull judges the parent set empty or absent, a new set is used so the
        // configured fields can still be added.
        if (CommonUtils.isNull(preparePropertys)) {
            preparePropertys = new HashSet<>();
        }
        Map<String, Object> validation = this.getValidation();
        if (validation == null || validation.isEmpty()) {
            return preparePropertys;
        }
        String entryNum = String.valueOf(validation.get(ENTRY_ID));
        String aAmount = String.valueOf(validation.get(ENTRY_AMOUNT));
        String changeType = String.valueOf(validation.get(CHANGETYPE));
        String totalAllAmount = String.valueOf(validation.get(TOTALALLAMOUNT));
        // org must be loaded because validate looks up the control parameter by the bill's
        // organization.
        preparePropertys.add("org");
        preparePropertys.add(entryNum);
        preparePropertys.add(aAmount);
        preparePropertys.add(changeType);
        preparePropertys.add(totalAllAmount);
        return preparePropertys;
    }

    @Override
    public void validate() {
        Map<String, Object> map = this.getValidation();
        if (map == null || map.isEmpty()) {
            return;
        }
        String appId = String.valueOf(map.get(APP_ID));
        String viewType = String.valueOf(map.get(VIEW_TYPE));
        String entryNumKey = String.valueOf(map.get(ENTRY_ID));
        String amountKey = String.valueOf(map.get(ENTRY_AMOUNT));
        String changeTypeKey = String.valueOf(map.get(CHANGETYPE));
        String totalAllAmountKey = String.valueOf(map.get(TOTALALLAMOUNT));
        String planType = String.valueOf(map.get(PLANTYPE));

        //批量获取是否启用收付款金额核对控制参数
        Map<Long, Boolean> appParam = this.batchGetAppParam(dataEntities, appId, viewType);
        if (appParam != null && !appParam.isEmpty()) {
            for (ExtendedDataEntity extend : dataEntities) {
                DynamicObject entity = extend.getDataEntity();
                DynamicObject org = entity.getDynamicObject("org");
                if (org == null) {
                    continue;
                }
                // An org that is missing from the map, or whose value is false, skips the check
                // entirely.
                Boolean isCheckAmountPlan = appParam.get((Long) org.getPkValue());
                if (isCheckAmountPlan == null || !isCheckAmountPlan) {
                    continue;
                }
                DynamicObjectCollection entrys = entity.getDynamicObjectCollection(entryNumKey);
                if (entrys == null || entrys.size() == 0) {
                    continue;
                }
                //获取该单据的所有金额
                BigDecimal totalAllAmount = entity.getBigDecimal(totalAllAmountKey);
                BigDecimal totalPlanAmount = BigDecimal.ZERO;
                int count = 0;
                for (DynamicObject entry : entrys) {
                    String changeType = entry.getString(changeTypeKey);
                    //变更类型为C的行不作统计
                    if (changeType != null && "C".equals(changeType)) {
                        // C rows are counted so the bill can be skipped when every row is C.
                        count++;
                        continue;
                    }
                    BigDecimal planAmount = entry.getBigDecimal(amountKey);
                    // A row with a null amount adds zero instead of failing.
                    totalPlanAmount = totalPlanAmount.add(planAmount == null ? BigDecimal.ZERO : planAmount);
                }
                //明细所有行变更类型都是C就不作校验
                if (totalAllAmount == null || totalPlanAmount.compareTo(totalAllAmount) == 0 || count == entrys.size()) {
                    continue;
                }
                // "salconm" and "sales" get the receipt-plan wording, while "purconm" and
                // "purchase" get the payment-plan wording. Any other plan type adds no message
                // even when the sums differ.
                if ("salconm".equals(planType)) {
                    addMessage(extend, ResManager.loadKDString("收款计划的收款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_1", "mpscmm-msbd-common",
                            new Object[0]), ErrorLevel.Error);
                } else if ("purconm".equals(planType)) {
                    addMessage(extend, ResManager.loadKDString("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_0", "mpscmm-msbd-common",
                            new Object[0]), ErrorLevel.Error);
                } else if ("sales".equals(planType)) {
                    addMessage(extend, ResManager.loadKDString("收款计划的收款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_1", "mpscmm-msbd-common",
                            new Object[0]), ErrorLevel.Error);
                } else if ("purchase".equals(planType)) {
                    addMessage(extend, ResManager.loadKDString("付款计划的付款金额合计与单据的总价税合计一致才能通过，请修改后重试。",
                            "AmountPlanValidator_0", "mpscmm-msbd-common",
                            new Object[0]), ErrorLevel.Error);
                }

            }
        }
    }

    /**
     * 批量获取是否启用收付款金额核对控制参数
     */
    private Map<Long, Boolean> batchGetAppParam(ExtendedDataEntity[] dataEntities, String appId, String viewType) {
        // The set removes duplicate orgs so each one is sent to the parameter lookup only once.
        HashSet<Long> orgIdSet = new HashSet<>(10);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject org = (DynamicObject) bill.get("org");
            if (org != null) {
                orgIdSet.add((Long) org.getPkValue());
            }
        }
        List<Long> orgList = new ArrayList<>(orgIdSet);
        //批量获取控制参数
        Map<String, Object> parameterMap = SysParamHelper.batchGetSysParam(appId, viewType, orgList, FAMOUNTPLANCHECK);
        Map<Long, Boolean> orgAndControlPlanFlag = new HashMap<>(16);
        for (Map.Entry<String, Object> entry : parameterMap.entrySet()) {
            // Keys are parsed back to long to match the org primary keys used in validate. A null
            // parameter value is stored as false, which disables the check for that org.
            long orgId = Long.parseLong(entry.getKey());
            Boolean value = entry.getValue() == null ? Boolean.FALSE : (Boolean) entry.getValue();
            orgAndControlPlanFlag.put(orgId, value);
        }
        return orgAndControlPlanFlag;
    }
}
