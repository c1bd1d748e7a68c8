/*
 * Rejects, on save, any "billentry" row that is not a gift and has a positive discountamount but a
 * zero amountandtax, reporting the 1-based row number. Before that check, rows are skipped by
 * change type, according to the bill's entity type name. The two contract entities skip
 * billentrychangetype "C". The sm_xsalorder and pm_xpurorderbill entities skip entrychangetype "C"
 * or "B". The sm_xssalorder and pm_xspurorderbill entities skip entrychangetype "C".
 */
package kd.mpscmm.msbd.opvalidate.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.util.StringUtils;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description  采销单据保存操作校验：
 *               非赠品分录折扣额不为0但价税合计为0的报错
 */
public class IsPresentValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        if (CommonUtils.isNull(propertys)) {
            propertys = new HashSet<>();
        }
        propertys.add("billentrychangetype");
        propertys.add("entrychangetype");
        propertys.add("discountamount");
        propertys.add("amountandtax");
        propertys.add("ispresent");
        return propertys;
    }

    @Override
    public void validate() {
        for (ExtendedDataEntity extDataEntity : this.dataEntities) {
            DynamicObject bill = extDataEntity.getDataEntity();
            // A null bill is passed over without messages.
            if (bill != null) {
                DynamicObjectCollection billentrys = bill.getDynamicObjectCollection("billentry");
                // The name stays empty when the bill has no data entity type. In that case none of
                // the change-type skips below apply and every row is checked.
                String dataEntityName = "";
                if (bill.getDataEntityType() != null) {
                    dataEntityName = bill.getDataEntityType().getName();
                }
                for (int i = 0; i < billentrys.size(); ++i) {
                    DynamicObject entry = (DynamicObject) billentrys.get(i);
                    if (entry != null) {

                        //按单据类型跳过指定变更类型的分录
                        if (!StringUtils.isEmpty(dataEntityName) && (dataEntityName.equals("conm_xpurcontract") || dataEntityName.equals("conm_xsalcontract"))) {
                            String billentrychangetype = entry.getString("billentrychangetype");
                            if (!StringUtils.isEmpty(billentrychangetype) && "C".equals(billentrychangetype)) {
                                continue;
                            }
                        }
                        if (!StringUtils.isEmpty(dataEntityName) && (dataEntityName.equals("sm_xsalorder") || dataEntityName.equals("pm_xpurorderbill"))) {
                            String entrychangetype = entry.getString("entrychangetype");
                            // The two order entities also skip change type "B", which the other
                            // entities do not.
                            if (!StringUtils.isEmpty(entrychangetype) && ("C".equals(entrychangetype) || "B".equals(entrychangetype))) {
                                continue;
                            }
                        }
                        if (!StringUtils.isEmpty(dataEntityName) && (dataEntityName.equals("sm_xssalorder") || dataEntityName.equals("pm_xspurorderbill"))) {
                            String entrychangetype = entry.getString("entrychangetype");
                            if (!StringUtils.isEmpty(entrychangetype) && "C".equals(entrychangetype)) {
                                continue;
                            }
                        }



                        BigDecimal discountamount = entry.getBigDecimal("discountamount");
                        BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
                        Boolean ispresent = entry.getBoolean("ispresent");
                        // If any of the three values is null, the row is not checked. The null
                        // test on ispresent also keeps the !ispresent below from unboxing null.
                        if (discountamount != null && amountandtax != null && ispresent != null) {
                            // For example, a non-gift row with discountamount 5 and amountandtax 0
                            // gets an error; a gift row, or one with a discount of 0, does not.
                            if (!ispresent && discountamount.compareTo(BigDecimal.ZERO) > 0) {
                                if (amountandtax.compareTo(BigDecimal.ZERO) == 0) {
                                    String msg = String.format(ResManager.loadKDString("第%1$s行，折扣额不为0但价税合计为0，请重新编辑或勾选为“赠品”。",
                                        "IsPresentValidator_0", "mpscmm-msbd-opvalidate", new Object[0]), i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
