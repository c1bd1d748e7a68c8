/*
 * Checks the quantity and unit fields on every entry row of each bill and adds one error message
 * per failing row. The validation's "customparameter" string gives the field names for bill
 * number, entry collection and material. It also holds the "true" switches that turn each check
 * on. preparePropertys lists the fields to load. validate walks bills and then entry rows, finds
 * the material master, and runs a chain of checks. Unit conversions and allowed-unit lookups go
 * through BillQuantityHelper and MaterialHelper.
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
import kd.mpscmm.msbd.business.helper.BillQuantityHelper;
import kd.mpscmm.msbd.business.helper.MaterialHelper;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.BigDecimalUtil;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * 单据数量值校验，在后台进行数量值的有效性校验。
 */
public class BillQuantityValidator extends AbstractValidator {

	/**
	 * Switch keys read with MethodParameterUtil.getValue. A check runs only when its value equals
	 * "true" ignoring case, so a missing key or any other value turns that check off.
	 */
	public static String PARA_ISCHECKQTYNULL = "ischeckqtynull";
	public static String PARA_ISCHECKBASEUNITNULL = "ischeckbaseunitnull";
	public static String PARA_ISCHECKBASEUNITERROR = "ischeckbaseuniterror";
	public static String PARA_ISCHECKBASEQTYERROR = "ischeckbaseqtyerror";
	public static String PARA_ISCHECKAUXUNITERROR = "ischeckauxuniterror";
	public static String PARA_ISCHECKAUXQTYERROR = "ischeckauxqtyerror";

	@Override
	public Set<String> preparePropertys() {
		// Adds to the parent's property set, or to a new set when CommonUtils.isNull rejects the
		// parent's.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<>(32);
		}
		// 属性
		String customparameter = (String) (this.getValidation().get("customparameter"));
		// Bill number and material field names come from the customparameter mapping, while the
		// quantity and unit fields use fixed names that the entry rows must carry.
		String billNoKey = MethodParameterUtil.getProperytMappingValue(customparameter, "billno");
		preparePropertys.add(billNoKey);
		preparePropertys.add(MethodParameterUtil.getProperytMappingValue(customparameter, "material"));
		preparePropertys.add("qty");
		preparePropertys.add("unit");
		preparePropertys.add("baseqty");
		preparePropertys.add("baseunit");
		preparePropertys.add("auxqty");
		preparePropertys.add("auxunit");
		preparePropertys.add("billcretype");
		return preparePropertys;
	}

	/**
	 * 按自定义参数校验分录的物料、数量及单位。
	 */
	public void validate() {
		// With no bills there is nothing to check and no message is added.
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}
		String customparameter = (String) (this.getValidation().get("customparameter"));
		String billEntryKey = MethodParameterUtil.getProperytMappingValue(customparameter, "billentry");
		String materialKey = MethodParameterUtil.getProperytMappingValue(customparameter, "material");
		String billNoKey = MethodParameterUtil.getProperytMappingValue(customparameter, "billno");
		// 循环单据
		for (ExtendedDataEntity dataEntity : dataEntities) {
			// 业务单据
			DynamicObject bill = dataEntity.getDataEntity();
			// 数据为空
			if (bill == null) {
				// A missing bill is skipped without a message.
				continue;
			}
			// 单据类型
			bill.getString("billcretype");

			// 检查分录
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection(billEntryKey);
			// A bill with no entry rows produces no messages.
			if (entrys == null || entrys.size() <= 0) {
				continue;
			}
			// 检查分录
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				// 物料
				DynamicObject material = entry.getDynamicObject(materialKey);
				// A missing material is reported whatever the switches say, and no other check
				// runs for that row. Row numbers in messages are i + 1, so the first entry shows
				// as row 1.
				if (CommonUtils.isNull(material)) {
					String tipMsg = String.format(
							ResManager.loadKDString("%1$s，物料明细第%2$s行，“物料”不能为空。", "BillQuantityValidator_0",
									"mpscmm-msbd-opvalidate", new Object[0]),
							bill.get(billNoKey), i + 1);
					addMessage(dataEntity, tipMsg, ErrorLevel.Error);
				} else {
					// 物料主数据
					DynamicObject materialmasterid = null;
					// A bd_material reference is already the master record. Any other material
					// type points to it through masterid, and when that is null the row gets no
					// checks at all.
					if ("bd_material".equals(material.getDataEntityType().getName())) {
						// 物料详情
						materialmasterid = material;
					} else {
						// 物料主数据
						materialmasterid = material.getDynamicObject("masterid");
					}
					// 物料主数据
					if (materialmasterid != null) {
						// 物料-基本单位
						DynamicObject materialBaseUnit = materialmasterid.getDynamicObject("baseunit");
						// 物料-辅助单位
						DynamicObject materialAuxUnit = materialmasterid.getDynamicObject("auxptyunit");

						// 计量单位
						DynamicObject unit = entry.getDynamicObject("unit");
						// 数量信息
						BigDecimal qty = entry.getBigDecimal("qty");

						// 基本单位
						DynamicObject baseUnit = entry.getDynamicObject("baseunit");
						// 基本数量
						BigDecimal baseQty = entry.getBigDecimal("baseqty");

						// 辅助单位
						DynamicObject auxUnit = entry.getDynamicObject("auxunit");
						// 辅助数量
						BigDecimal auxQty = entry.getBigDecimal("auxqty");

						// The first three checks form an else-if chain, so only the first one that
						// fails is reported. The quantity check fires when qty is null or zero.
						if ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKQTYNULL))
								&& BigDecimalUtil.isBlank(qty)) {
							// 数量为空或为0
							String tipMsg = String.format(
									ResManager.loadKDString("%1$s，物料明细第%2$s行，物料：%3$s(%4$s),数量不能为空或0。",
											"BillQuantityValidator_1", "mpscmm-msbd-opvalidate", new Object[0]),
									bill.get(billNoKey), i + 1, materialmasterid.get("name"),
									materialmasterid.get("number"));
							// The base unit mismatch check compares primary keys and is skipped
							// when either the material's base unit or the row's base unit is null.
							addMessage(dataEntity, tipMsg, ErrorLevel.Error);
						} else if ("true".equalsIgnoreCase(
								MethodParameterUtil.getValue(customparameter, PARA_ISCHECKBASEUNITERROR))
								&& materialBaseUnit != null && baseUnit != null
								&& !materialBaseUnit.getPkValue().equals(baseUnit.getPkValue())) {
							// 基本单位不等于物料-基本单位
							String tipMsg = String.format(
									ResManager.loadKDString("%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“基本单位”不是物料中设置的基本单位。",
											"BillQuantityValidator_2", "mpscmm-msbd-opvalidate", new Object[0]),
									bill.get(billNoKey), i + 1, materialmasterid.get("name"),
									materialmasterid.get("number"));
							// The missing-base check applies only when qty is non-zero and a unit
							// is set. For example, qty 5 with a unit and baseQty 0 is reported.
							addMessage(dataEntity, tipMsg, ErrorLevel.Error);
						} else if ("true".equalsIgnoreCase(
								MethodParameterUtil.getValue(customparameter, PARA_ISCHECKBASEUNITNULL))
								&& qty != null && !BigDecimalUtil.isZero(qty) && unit != null
								&& (baseUnit == null || baseQty == null || BigDecimalUtil.isZero(baseQty))) {
							// 检查基本单位和基本数量，不能为空
							String tipMsg = String.format(
									ResManager.loadKDString("%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“基本单位”和“基本数量”不允许为空。",
											"BillQuantityValidator_3", "mpscmm-msbd-opvalidate", new Object[0]),
									bill.get(billNoKey), i + 1, materialmasterid.get("name"),
									materialmasterid.get("number"));
							addMessage(dataEntity, tipMsg, ErrorLevel.Error);
						} else {
							// Reached only when none of the three earlier checks reported. This
							// branch compares quantity against base quantity.
							if ("true".equalsIgnoreCase(
									MethodParameterUtil.getValue(customparameter, PARA_ISCHECKBASEQTYERROR))) {
								// When the unit and base unit are the same record, qty must equal
								// baseQty. For example, qty 10 with baseQty 9.5 is reported, and a
								// null on either side is reported too. The continue then skips the
								// auxiliary checks for this row.
								if (materialmasterid != null && unit != null && baseUnit != null
										&& unit.getPkValue().equals(baseUnit.getPkValue())
										&& (qty == null || baseQty == null || !BigDecimalUtil.equals(qty, baseQty))) {
									// “计量单位”与“基本单位”相等但“数量”与“基本数量”不等。
									String tipMsg = String.format(ResManager.loadKDString(
											"%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“计量单位”与“基本单位”相等但“数量”与“基本数量”不等。",
											"BillQuantityValidator_4", "mpscmm-msbd-opvalidate", new Object[0]),
											bill.get(billNoKey), i + 1, materialmasterid.get("name"),
											materialmasterid.get("number"));
									addMessage(dataEntity, tipMsg, ErrorLevel.Error);
									continue;
								} else if (materialmasterid != null && unit != null && baseUnit != null
										&& !unit.getPkValue().equals(baseUnit.getPkValue())) {
									// 根据当前物料读取物料对应的计量单位关系表，判断物料对应的计量单位是否在可用单位范围内
									boolean checkUnit = MaterialHelper.checkUnit(materialmasterid.getLong("id"),
											(Long) baseUnit.getPkValue(), (Long) unit.getPkValue());
									// The material's unit relations decide whether the row's unit
									// may be used with its base unit. An unusable unit is reported
									// and the rest of the row is skipped.
									if (!checkUnit) {
										String tipMsg = String.format(ResManager
												.loadKDString("%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“计量单位”不在可用的计量单位范围内。",
														"BillQuantityValidator_5", "mpscmm-msbd-opvalidate",
														new Object[0]),
												bill.get(billNoKey), i + 1, materialmasterid.get("name"),
												materialmasterid.get("number"));
										addMessage(dataEntity, tipMsg, ErrorLevel.Error);
										continue;
									} else {
										// 由基本单位转换成计量单位
										BigDecimal desQty = BillQuantityHelper.getDesQtyConv(
												materialmasterid.getLong("id"), baseUnit, baseQty, unit);
										// 由计量单位转换成基本单位
										BigDecimal desBaseQty = BillQuantityHelper.getDesQtyConv(
												materialmasterid.getLong("id"), unit, qty, baseUnit);
										if (!BigDecimalUtil.equals(qty, desQty)
												&& !BigDecimalUtil.equals(baseQty, desBaseQty)) {
											// “计量单位”与“基本单位”换算结果不一致。
											String tipMsg = String.format(ResManager.loadKDString(
													"%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“计量单位”与“基本单位”换算结果不一致。",
													"BillQuantityValidator_6", "mpscmm-msbd-opvalidate",
													new Object[0]), bill.get(billNoKey), i + 1, materialmasterid.get("name"),
													materialmasterid.get("number"));
											addMessage(dataEntity, tipMsg, ErrorLevel.Error);
											continue;
										}
									}
								}
							}
							// Auxiliary checks run after the base quantity checks when those did
							// not continue. The row's aux unit is compared by primary key with the
							// material's auxptyunit, and a mismatch skips the aux quantity check
							// below.
							if ("true".equalsIgnoreCase(
									MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAUXUNITERROR))
									&& materialAuxUnit != null && auxUnit != null
									&& !materialAuxUnit.getPkValue().equals(auxUnit.getPkValue())) {
								// “辅助单位”不是物料中设置的辅助单位。
								String tipMsg = String.format(
										ResManager.loadKDString("%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“辅助单位”不是物料中设置的辅助单位。",
												"BillQuantityValidator_7", "mpscmm-msbd-opvalidate",
												new Object[0]),
										bill.get(billNoKey), i + 1, materialmasterid.get("name"),
										materialmasterid.get("number"));
								addMessage(dataEntity, tipMsg, ErrorLevel.Error);
							} else if ("true".equalsIgnoreCase(
									MethodParameterUtil.getValue(customparameter, PARA_ISCHECKAUXQTYERROR))
									&& auxUnit != null && BigDecimalUtil.isNotBlank(auxQty)) {
								// Aux quantity is checked only when a non-blank auxQty is set and
								// the material's unit conversion direction is UINVANDU2ND. Any
								// other direction skips the check.
								String unitConvertDir = materialmasterid.getString("unitconvertdir");
								if (baseQty != null && baseUnit != null && auxUnit != null && auxQty != null
										&& UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
									// 由基本单位转换成辅助单位
									BigDecimal desQty = BillQuantityHelper.getDesQtyConv(
											materialmasterid.getLong("id"), baseUnit, baseQty, auxUnit);
									// baseQty is converted from the base unit to the aux unit and
									// compared with auxQty. A difference is reported.
									if (auxQty != null && !BigDecimalUtil.equals(auxQty, desQty)) {
										// “计量单位”与“辅助单位”换算结果不一致。
										String tipMsg = String.format(
												ResManager.loadKDString(
														"%1$s，物料明细第%2$s行，物料：%3$s(%4$s)，“计量单位”与“辅助单位”换算结果不一致。",
														"BillQuantityValidator_8", "mpscmm-msbd-opvalidate",
														new Object[0]),
												bill.get(billNoKey), i + 1, materialmasterid.get("name"),
												materialmasterid.get("number"));
										addMessage(dataEntity, tipMsg, ErrorLevel.Error);
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
