/*
 * Checks the license before a pricing scheme or pricing strategy list opens, and cancels the
 * opening with a message when the check fails. The list's bill form id supplies the app id, taken
 * from its entity metadata. For product versions 1.0 to 4.0, the sm_/pm_ scheme and strategy forms
 * are first mapped to a platform form id. The app id and that form id then go to
 * LicenseHelper.checkLicense.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.LicenseHelper;

/**
 * 定价方案、定价策略等列表打开前校验许可
 *
 *      预处理事件中校验许可，无许可时取消打开并提示。
 *
 */
public class PriceLicenseCheckListPlugin extends AbstractListPlugin {

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		Map<String, Object> result;
		if (e.getFormShowParameter() != null) {
			// The bill form id comes from the event source cast to a list parameter, so this
			// plugin is only meant for list forms.
			String formId = ((ListShowParameter)e.getSource()).getBillFormId();
			String fromIdParam = null;
			MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(formId);
			String version = LicenseServiceHelper.getProductVersion();
			String appID =  mainEntityType.getAppId();

			// For example, "pm_quotestrategy" under version "3.0" gives "plat_quotestrategy".
			// Under any other version, or for any other form id, fromIdParam stays null.
			if ("1.0".equals(version) || "2.0".equals(version) || "3.0".equals(version) || "4.0".equals(version)) {
				if ("sm_quotescheme".equals(formId) || "pm_quotescheme".equals(formId)) { //定价方案
					fromIdParam ="plat_quotescheme";
				} else if ("sm_quotestrategy".equals(formId) || "pm_quotestrategy".equals(formId)) {
					fromIdParam ="plat_quotestrategy";
				}
			}
			result = LicenseHelper.checkLicense(appID, fromIdParam);
			//true 取消
			if(Boolean.TRUE.equals(result.get("isCancel"))){
				e.setCancelMessage((String) result.get("cancelMessage"));
				e.setCancel(true);
			}
		}
	}
}
