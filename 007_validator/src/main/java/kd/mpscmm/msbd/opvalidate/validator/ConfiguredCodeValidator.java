/*
 * Checks configured-part materials on each bill entry: whether a configured code is present, and
 * whether it belongs to the entry's material master. The presence check applies only to submitted
 * or audited bills. It also needs must-input switched on, either by "ischeckmustinput=true" in the
 * customparameter string or by a Boolean TRUE validation entry under the same key. The match check
 * runs whatever the status or switch. Entries without a material or master are skipped, and
 * messages use 1-based rows (i + 1).
 */
package kd.mpscmm.msbd.opvalidate.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;
import kd.mpscmm.msbd.common.utils.MethodParameterUtil;

public class ConfiguredCodeValidator extends AbstractValidator {

	/**
	 * Used both as a key inside the customparameter string and as a direct key of the validation
	 * map.
	 */
	public static String PARA_ISCHECKMUSTINPUT = "ischeckmustinput";

	@Override
	public Set<String> preparePropertys() {
		// Falls back to a new set when the parent supplies none, and adds the fields validate
		// reads.
		Set<String> preparePropertys = super.preparePropertys();
		if (CommonUtils.isNull(preparePropertys)) {
			preparePropertys = new HashSet<String>();
		}
		preparePropertys.add("billstatus");
		preparePropertys.add("material");
		preparePropertys.add("configuredcode");
		return preparePropertys;
	}

	@Override
	public void validate() {
		String customparameter = (String) getValidation().get("customparameter");
		// Boolean.TRUE.equals below treats a null entry here as off.
		Boolean ischeckmustinput = (Boolean) getValidation().get(PARA_ISCHECKMUSTINPUT);
		for (ExtendedDataEntity extend : getDataEntities()) {
			DynamicObject bill = extend.getDataEntity();
			String billstatus = bill.getString("billstatus");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
			if (entrys != null && entrys.size() > 0) {
				for (int i = 0; i < entrys.size(); i++) {
					DynamicObject masterId;
					DynamicObject entry = entrys.get(i);
					DynamicObject material = entry.getDynamicObject("material");
					if (material != null) {
						masterId = material.getDynamicObject("masterid");
					} else {
						continue;
					}
					if (masterId != null) {
						DynamicObject configuredcode = entry.getDynamicObject("configuredcode");
						if(!MetadataUtils.checkProperty(masterId, "configproperties")) {
							// Reloads the material from the bd_material cache when
							// configproperties was not loaded on the master object.
							masterId = BusinessDataServiceHelper.loadSingleFromCache(masterId.getPkValue(), "bd_material","configproperties");
						}				
						String configproperties = masterId.getString("configproperties"); // 2-配置件
						// Reports only when the bill is submitted or audited, must-input is on,
						// the code is empty and the material is a configured part; a saved draft
						// with no code passes.
						if ((StatusEnum.SUBMIT.getValue().equals(billstatus)
								|| StatusEnum.AUDIT.getValue().equals(billstatus))
								&& ("true".equalsIgnoreCase(MethodParameterUtil.getValue(customparameter, PARA_ISCHECKMUSTINPUT)) 
										|| Boolean.TRUE.equals((ischeckmustinput)))
								&& configuredcode == null && "2".equals(configproperties)) {
							String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，物料编码“%2$s”的配置属性是配置件，请录入配置号。",
									"ConfiguredCodeValidator_0", "mpscmm-msbd-opvalidate", new Object[0]), i + 1,
									masterId.getString("number"));
							addMessage(extend, tipMsg, ErrorLevel.Error);
						}

						// Runs independently of the status and the must-input switch, so a wrong
						// code is reported even on a draft.
						if (configuredcode != null && "2".equals(configproperties)) {
							if(!MetadataUtils.checkProperty(configuredcode, "material")) {
								// Reloads the code's material from the bd_configuredcode cache
								// when that field was not loaded.
								configuredcode = BusinessDataServiceHelper.loadSingleFromCache(configuredcode.getPkValue(), "bd_configuredcode","material");
							}
							// A configured code with no material passes; otherwise the primary
							// keys of the master and the code's material must be equal.
							if(configuredcode.getDynamicObject("material") != null && !masterId.getPkValue().equals(configuredcode.getDynamicObject("material").getPkValue())) {
								String tipMsg = String.format(ResManager.loadKDString("物料明细第%1$s行，物料“%2$s”和配置号“%3$s”不匹配，请检查数据。",
								"ConfiguredCodeValidator_1", "mpscmm-msbd-opvalidate", new Object[0]), i + 1, masterId.getString("number"),
								configuredcode.getString("number"));
								addMessage(extend, tipMsg, ErrorLevel.Error);
							}
						}
					}
				}
			}
		}
	}
}
