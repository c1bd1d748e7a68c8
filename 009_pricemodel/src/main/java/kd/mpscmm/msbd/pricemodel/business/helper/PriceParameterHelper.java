/*
 * Reads application parameters for an organization from the system parameter cache. Each of the
 * four methods builds an AppParam from its own fixed application id and view type, the given
 * organization and a zero trailing id. It then returns the value stored under fieldKey as an
 * untyped Object, which the caller must cast.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class PriceParameterHelper {



	public static Object getPmpAppParameter(Long orgId, String fieldKey) {

		String appId = "0TQ1U=8EFQKR";
		String viewType = "02";
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, fieldKey);

	}
	public static Object getPmsAppParameter(Long orgId, String fieldKey) {

		String appId = "0TQ1AD/TH/J9";
		String viewType = "03";
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, fieldKey);

	}
	public static Object getSmAppParameter(Long orgId, String fieldKey) {

		String appId = "/JJVQ13HQZAJ";
		String viewType = "03";
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, fieldKey);

	}
	public static Object getPmAppParameter(Long orgId, String fieldKey) {

		String appId = "/JJVO8XV9MVB";
		String viewType = "02";
		AppParam appParam = new AppParam(appId, viewType, orgId, 0L);
		return SystemParamServiceHelper.loadAppParameterFromCache(appParam, fieldKey);

	}

}
