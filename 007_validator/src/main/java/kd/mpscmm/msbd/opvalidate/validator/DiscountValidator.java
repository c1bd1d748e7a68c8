/*
 * Checks the discount fields on each row of every bill's "billentry" collection. It only checks
 * rows whose discount type is set. Unit and fixed discounts may not exceed the unit price: the
 * tax-inclusive price when the bill's istax is true, otherwise price. Rate discounts must stay
 * within 0 to 100, and the no-discount type must carry no rate. Gift rows have their discount type
 * and rate tied to whether their price is zero, and non-gift rows may not have a positive discount
 * amount with a zero total. Every check runs independently, so one row can gather several error
 * messages, each naming the bill number and the 1-based row.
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
import kd.mpscmm.msbd.common.enums.DiscountTypeEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class DiscountValidator extends AbstractValidator {

    @Override
	public Set<String> preparePropertys() {
        // Starts from the parent's property set, or a new set when CommonUtils.isNull reports
        // none, so the names below extend the parent's list instead of replacing it.
        Set<String> propertys = super.preparePropertys();
        if (CommonUtils.isNull(propertys)) {
            propertys = new HashSet<>();
        }

        propertys.add("istax");
        propertys.add("discountrate");
        propertys.add("discounttype");
        propertys.add("priceandtax");
        propertys.add("price");
        propertys.add("ispresent");
        propertys.add("discountamount");
        propertys.add("amountandtax");
        return propertys;
    }

    @Override
	public void validate() {
        for (ExtendedDataEntity extDataEntity : this.dataEntities) {
            DynamicObject bill = extDataEntity.getDataEntity();
            // istax is read once per bill and decides, for every row, whether checks compare
            // against priceandtax (TRUE) or price (false or null, since Boolean.TRUE.equals treats
            // null as not true).
            Boolean istax = bill.getBoolean("istax");
            String billNo = bill.getString("billno");
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
            // A bill with a null or empty entry collection gets no messages at all.
            if (entrys != null && entrys.size() > 0) {
                for (int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = (DynamicObject)entrys.get(i);
                    BigDecimal disCountRate = entry.getBigDecimal("discountrate");
                    String disCountType = entry.getString("discounttype");
                    Boolean ispresent = entry.getBoolean("ispresent");
                    // A row with a null discount type skips every check below, including the
                    // discount-amount check at the end.
                    if (disCountType != null) {
                        //单位折扣（率）不能大于单价或含税单价。
                        if (Boolean.TRUE.equals(istax)) {
                            // Unit and fixed discounts are amounts, so they are compared with the
                            // tax-inclusive price. For example, priceandtax 50 with discountrate
                            // 60 fails, while a rate of exactly 50 passes because only a strictly
                            // greater value is reported.
                            if (entry.getString("discounttype").equals(DiscountTypeEnum.UNITDIS.getValue()) ||
                                entry.getString("discounttype").equals(DiscountTypeEnum.FIXEDDIS.getValue())) {
                                BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                                if (disCountRate.compareTo(priceAndTax) > 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“单位折扣（率）”不能大于“含税单价”。",
                                        "DiscountTypeValidator_0", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                            }
                        } else if (entry.getString("discounttype").equals(DiscountTypeEnum.UNITDIS.getValue()) ||
                            entry.getString("discounttype").equals(DiscountTypeEnum.FIXEDDIS.getValue())) {
                            // When istax is not true, the same unit or fixed discount test uses
                            // the untaxed price field.
                            BigDecimal price = entry.getBigDecimal("price");
                            if (disCountRate.compareTo(price) > 0) {
                                String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“单位折扣（率）”不能大于“单价”。",
                                    "DiscountTypeValidator_5", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                            }
                        }

                        //校验折扣率在0到100之间
                        if (entry.getString("discounttype").equals(DiscountTypeEnum.DISRATE.getValue())){
                            // Boundaries are inclusive: rates of 0 and 100 pass, while 100.5 or -1
                            // fail. The else-if means a row gets at most one of these two
                            // messages. The percent sign is passed as the third format argument
                            // because a bare % inside the format string would be parsed as a
                            // conversion.
                            if (disCountRate.compareTo(new BigDecimal(100)) > 0) {
                                String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行,“单位折扣(率)”不能大于100%3$s。",
                                    "DiscountTypeValidator_10", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1,"%");
                                this.addMessage(extDataEntity, msg, ErrorLevel.Error);

                            }else if (disCountRate.compareTo(new BigDecimal(0)) < 0) {
                                String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行,“单位折扣(率)”不能小于0。",
                                    "DiscountTypeValidator_11", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                            }
                        }

                        // The no-discount type is rejected when BigDecimalUtil.isNotBlank judges
                        // the rate to have a value.
                        if (entry.getString("discounttype").equals(DiscountTypeEnum.NULL.getValue()) && BigDecimalUtil.isNotBlank(disCountRate)){
                            String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行,“折扣方式”为“无”，“单位折扣(率)”不能有值。",
                                "DiscountTypeValidator_12", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                            this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                        }


                        //赠品的折扣方式与单位折扣（率）校验
                        if (Boolean.TRUE.equals(istax)) {
                            // Gift rules for tax-inclusive bills. A zero price requires the
                            // no-discount type and a rate of 0. A non-zero price requires the rate
                            // type and a rate equal to BigDecimalUtil.HUNDRED. The type and the
                            // rate are tested separately. For example, priceandtax 20 with type
                            // UNITDIS and rate 5 produces both the _2 and _4 messages. compareTo
                            // is used, so 0.00 counts as zero.
                            BigDecimal priceAndTax = entry.getBigDecimal("priceandtax");
                            if (Boolean.TRUE.equals(ispresent)) {
                                //是赠品，含税单价为0，折扣方式必须为无。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) == 0 && !disCountType.equals(DiscountTypeEnum.NULL.getValue())) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“含税单价”为0时，“折扣方式”必须为无。",
                                        "DiscountTypeValidator_1","mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，含税单价不为0，折扣方式必须为折扣率。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) != 0 && !disCountType.equals(DiscountTypeEnum.DISRATE.getValue())) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“含税单价”不为0时，“折扣方式”必须为折扣率。",
                                    "DiscountTypeValidator_2", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，含税单价为0，折扣率必须为0。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) == 0 && disCountRate.compareTo(BigDecimal.ZERO) != 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“含税单价”为0时，“单位折扣(率)”必须为0。",
                                        "DiscountTypeValidator_3", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，含税单价不为0，折扣率必须为100。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) != 0 && disCountRate.compareTo(BigDecimalUtil.HUNDRED) != 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“含税单价”不为0时，“单位折扣(率)”必须为100。",
                                        "DiscountTypeValidator_4", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                            }
                        } else {
                            // The same four gift rules apply here, but against the untaxed price;
                            // the local variable holds price in this branch.
                            BigDecimal priceAndTax = entry.getBigDecimal("price");
                            if (Boolean.TRUE.equals(ispresent)) {
                                //是赠品，不含税单价为0，折扣方式必须为无。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) == 0 && !disCountType.equals(DiscountTypeEnum.NULL.getValue())) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“单价”为0时，“折扣方式”必须为无。",
                                        "DiscountTypeValidator_6", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，不含税单价不为0，折扣方式必须为折扣率。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) != 0 && !disCountType.equals(DiscountTypeEnum.DISRATE.getValue())) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“单价”不为0时，“折扣方式”必须为折扣率。",
                                        "DiscountTypeValidator_7", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，不含税单价为0，折扣率必须为0。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) == 0 && disCountRate.compareTo(BigDecimal.ZERO) != 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“单价”为0时，“单位折扣(率)”必须为0。",
                                        "DiscountTypeValidator_8", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                                //是赠品，不含税单价不为0，折扣率必须为100。
                                if (priceAndTax.compareTo(BigDecimal.ZERO) != 0 && disCountRate.compareTo(BigDecimalUtil.HUNDRED) != 0) {
                                    String msg = String.format(ResManager.loadKDString("%1$s,物料明细第%2$s行，“赠品”为是，“单价”不为0时，“单位折扣(率)”必须为100。",
                                        "DiscountTypeValidator_9", "mpscmm-msbd-opvalidate", new Object[0]), billNo, i + 1);
                                    this.addMessage(extDataEntity, msg, ErrorLevel.Error);
                                }
                            }
                        }


                        //非赠品，折扣额不为0但价税合计为0
                        BigDecimal discountamount = entry.getBigDecimal("discountamount");
                        // Same rule and resource key as IsPresentValidator, but reached only for
                        // rows with a discount type and without its change-type skipping. The
                        // message carries only the row number, not the bill number.
                        BigDecimal amountandtax = entry.getBigDecimal("amountandtax");
                        // If either amount is null, the check is skipped.
                        if (discountamount != null && amountandtax != null) {
                            // Only a positive discount amount triggers the check. For example,
                            // discountamount 10 with amountandtax 0 on a non-gift row is an error,
                            // while a discount of -10 is not.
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
