/*
 * Checks each bill's bill type, business type and entry line types, and adds error messages rather
 * than throwing. The header checks run in a fixed order, and the first one that fails reports and
 * skips every entry check for that bill. The business type is checked against a bill-type
 * parameter form chosen by the form id prefix. Each entry then goes through a chain of line-type
 * and material checks, where a failure reports and `continue`s to the next row. A row that passes
 * the chain, or has matching switched off, also gets the amount check for submitted or audited
 * bills.
 */
package kd.mpscmm.msbd.opvalidate.validator;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

/**
 * 单据类型、业务类型及行类型校验器
 */
public class BizTypeValidator extends AbstractValidator {

	/**
	 * Key looked up in the validation's "customparameter" string: if the key is absent the match
	 * check runs, and if it is present the check runs only for "true", ignoring case.
	 */
	public static String PARA_ISCHECKMATEMATCHLINETYPE = "ischeckmatematchlinetype"; // 是否检查行类型与物料业务属性匹配
	
	@Override
	public Set<String> preparePropertys() {
		// Starts from the parent's property set, or a new set when CommonUtils.isNull says there
		// is none, then adds the header and entry fields that validate reads so they are loaded.
		Set<String> preparePropertys = super.preparePropertys();
		if(CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("billstatus");
		preparePropertys.add("billtype");
		preparePropertys.add("biztype");
		preparePropertys.add("linetype");
		preparePropertys.add("material");
		preparePropertys.add("materialmasterid");
		return preparePropertys;
	}
	
	@Override
	public void validate() {
		if(getDataEntities() == null || getDataEntities().length==0) return;
		// Read once per validation, so every bill in the batch shares the same parameter string.
		String customparameter = (String) getValidation().get("customparameter");
		for(ExtendedDataEntity dataEntity : getDataEntities()) {
			DynamicObject bill = dataEntity.getDataEntity();
			String formId = bill.getDataEntityType().getName();
			String billStatus = bill.getString("billstatus");
			DynamicObject billtype = bill.getDynamicObject("billtype");
			DynamicObject biztype = bill.getDynamicObject("biztype");
			DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
			String paramFormId = null;
			// These header checks are exclusive, so a bill that fails an earlier one is never
			// checked against the later ones or its entries.
			if(CommonUtils.isNull(billtype)) {
				addMessage(dataEntity, ResManager.loadKDString("单据类型不能为空。", "BizTypeValidator_0", "mpscmm-msbd-opvalidate", new Object[0]), ErrorLevel.Error);
			} else if(CommonUtils.isNull(biztype)) {
				addMessage(dataEntity, ResManager.loadKDString("业务类型不能为空。", "BizTypeValidator_1", "mpscmm-msbd-opvalidate", new Object[0]), ErrorLevel.Error);
			} else if(!BillTypeHelper.checkBillType(formId, billtype.getLong("id"))) {
				addMessage(dataEntity, ResManager.loadKDString("单据类型与单据实体不一致。", "BizTypeValidator_2", "mpscmm-msbd-opvalidate", new Object[0]), ErrorLevel.Error);
			} else {
				// The parameter form is chosen by prefix: "mspur_x" uses pm_billtypeparameter,
				// "sm_x" uses sm_billtypeparam, and other forms fall through to metadata.
				if(formId.startsWith("pm_") || formId.startsWith("mspur_") || formId.startsWith("vmi_") 
						|| formId.startsWith("sctm_")) {
					paramFormId = "pm_billtypeparameter";
				} else if(formId.startsWith("sm_")) {
					paramFormId = "sm_billtypeparam";
				} else { // 其他单据从元数据中读取单据类型参数
					// Resolves the form's entity object to read its design metadata; paramFormId
					// stays null when the root entity is not a BillEntity.
					DynamicObject entityobj =  BusinessDataServiceHelper.loadSingleFromCache(formId, "bos_entityobject");

					EntityMetadata meta = (EntityMetadata) MetadataDao.readMeta(entityobj.getString("dentityid"),MetaCategory.Entity);

					if(meta.getRootEntity() instanceof BillEntity) {
						BillEntity bentity = (BillEntity) meta.getRootEntity();
						paramFormId = bentity.getBillTypePara();
					}
				}
				// Entries are checked only after the business type is confirmed to belong to the
				// bill type.
				if(!BizTypeHelper.checkBizTypeInBillType(biztype.getLong("id"), formId, billtype.getLong("id"),paramFormId)) {
					addMessage(dataEntity, ResManager.loadKDString("业务类型不是当前单据单据类型关联的业务类型，请修改。", "BizTypeValidator_3", "mpscmm-msbd-opvalidate", new Object[0]), ErrorLevel.Error);
				} else if(!CommonUtils.isNull(billentry)) {
					// Incremented before the checks, so messages carry 1-based rows: the third
					// entry reports row 3.
					int row=0;
					for(DynamicObject entry : billentry) {
						row++;
						DynamicObject linetype = entry.getDynamicObject("linetype");
						if(CommonUtils.isNull(linetype)) {
							String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型不能为空。", "BizTypeValidator_4", "mpscmm-msbd-opvalidate", new Object[0]), row);
							addMessage(dataEntity, tipMsg, ErrorLevel.Error);
							continue;
						} else if(!MetadataUtils.checkProperty(linetype, "serviceattribute")) {
							String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型的业务属性没有被引用。", "BizTypeValidator_5", "mpscmm-msbd-opvalidate", new Object[0]), row);
							addMessage(dataEntity, tipMsg, ErrorLevel.Error);
							continue;
						} else {
							DynamicObject serviceattribute = linetype.getDynamicObject("serviceattribute");
							if(CommonUtils.isNull(serviceattribute)) {
								String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型的业务属性不能为空。", "BizTypeValidator_6", "mpscmm-msbd-opvalidate", new Object[0]), row);
								addMessage(dataEntity, tipMsg, ErrorLevel.Error);
								continue;
							} else if(!BizTypeHelper.checkLineTypeInBizType(linetype.getLong("id"), biztype.getLong("id"))) {
								String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型不是当前单据业务类型关联的行类型，请修改。", "BizTypeValidator_7", "mpscmm-msbd-opvalidate", new Object[0]), row);
								addMessage(dataEntity, tipMsg, ErrorLevel.Error);
								continue;
							} else {
							    DynamicObject material = entry.getDynamicObject("material");
								if(CommonUtils.isNull(material)) {
									String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行的物料不能为空。", "BizTypeValidator_8", "mpscmm-msbd-opvalidate", new Object[0]), row);
									addMessage(dataEntity, tipMsg, ErrorLevel.Error);
									continue;
								} else {
								    DynamicObject materialmasterid =null;
								    if("bd_material".equals(material.getDataEntityType().getName())) {
								        materialmasterid = material;
								    }
								    materialmasterid = material.getDynamicObject("masterid");
								    // The master record supplies the multi-valued service
								    // attribute set that the line type is matched against.
								    if(CommonUtils.isNull(materialmasterid)) {
	                                    String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行的物料的masterid没有被引用。", "BizTypeValidator_13", "mpscmm-msbd-opvalidate", new Object[0]), row);
	                                    addMessage(dataEntity, tipMsg, ErrorLevel.Error);
	                                    continue;
	                                }else if(!MetadataUtils.checkProperty(materialmasterid, "serviceattribute")) {
										String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行中的物料的业务属性没有被引用。", "BizTypeValidator_9", "mpscmm-msbd-opvalidate", new Object[0]), row);
										addMessage(dataEntity, tipMsg, ErrorLevel.Error);
										continue;
									} else {
									    DynamicObjectCollection serviceattributes = materialmasterid.getDynamicObjectCollection("serviceattribute");
										if(CommonUtils.isNull(serviceattributes)) {
											String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行中的物料的业务属性不能为空。", "BizTypeValidator_10", "mpscmm-msbd-opvalidate", new Object[0]), row);
											addMessage(dataEntity, tipMsg, ErrorLevel.Error);
											continue;
										} else {
											// null means the parameter is absent and the check
											// runs, "TRUE" runs it, and "false" skips it.
											String isChecklineTypeMatch = MethodParameterUtil.getValue(customparameter, PARA_ISCHECKMATEMATCHLINETYPE);
											//校验行类型与物料业务属性是否匹配
											//如果参数有配置且不为true，则不走校验
											if(isChecklineTypeMatch!=null && !"true".equalsIgnoreCase(isChecklineTypeMatch)
													) {

											}else {
												// Collects the ids referenced by the material's
												// service attribute entries; with ids [10, 20], a
												// line type attribute of 20 passes and 30 fails
												// unless isExpenseItemLineType is true.
												List<Long> ls = serviceattributes.stream()
														.map(dym -> dym.getLong("fbasedataid_id"))
														.collect(Collectors.toList());
												// 费用项目行类型不需要校验业务属性匹配
												if(!isExpenseItemLineType(linetype) && !ls.contains(serviceattribute.getLong("id"))) {
													String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型与物料的业务属性不匹配，请修改。", "BizTypeValidator_11", "mpscmm-msbd-opvalidate", new Object[0]), row);
													addMessage(dataEntity, tipMsg, ErrorLevel.Error);
													continue;
												}
											}
										}
                                    }
								}
							}
						}

						// Reached only when no earlier row check hit `continue`, and applied only
						// to submitted or audited bills.
						if (StatusEnum.AUDIT.getValue().equals(billStatus) || StatusEnum.SUBMIT.getValue().equals(billStatus)) {
							if(!MetadataUtils.checkProperty(linetype, "controlcriterion")) {
								// Reloads just controlcriterion from the bd_linetype cache when it
								// was not loaded; the reload can yield null, which the next
								// condition guards.
								linetype = BusinessDataServiceHelper.loadSingleFromCache(linetype.getPkValue(), "bd_linetype", "controlcriterion");
							}
							// A controlcriterion of "1" with amountandtax of zero or below is
							// reported, so 0.00 fails and 0.01 passes.
							if (linetype != null && "1".equals(linetype.getString("controlcriterion")) && entry.getBigDecimal("amountandtax").compareTo(BigDecimal.ZERO) <= 0) {
								String tipMsg = String.format(ResManager.loadKDString("物料明细:第%s行行类型为金额基准时价税合计必须大于0。",
												"BizTypeValidator_12", "mpscmm-msbd-opvalidate", new Object[0]),
										row);
								addMessage(dataEntity, tipMsg, ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 判断是否为费用项目行类型
	 */
	private boolean isExpenseItemLineType(DynamicObject lineType) {
		// Null line type or null attribute returns false, which keeps the attribute match check in
		// force; only the number "3001" exempts the row.
		if (lineType == null) return false;
		DynamicObject attr = lineType.getDynamicObject("serviceattribute");
		if (attr == null) return false;
		return "3001".equals(attr.getString("number"));
	}
}
