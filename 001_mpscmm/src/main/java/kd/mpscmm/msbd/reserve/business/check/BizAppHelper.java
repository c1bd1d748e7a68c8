/*
 * Resolves a form id to its business application, and an application to its org function, reading
 * only the local form and app metadata caches. The form-based lookups return null when the form
 * config or its app id is absent, and getBizAppOrgFuncByFormId builds on getBizAppByFormId.
 */
package kd.mpscmm.msbd.reserve.business.check;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;

/**
 * 根据本地缓存内容获取相应关系
 */
public class BizAppHelper {

	/**
	 * 根据表单获取业务应用
	 * 
	 * @param formId
	 * @return
	 */
	public static AppInfo getBizAppByFormId(String formId) {
		FormConfig formConfig = FormMetadataCache.getFormConfig(formId);
		if (formConfig == null || formConfig.getAppId() == null) {
			return null;
		}

		AppInfo appInfo = AppMetadataCache.getAppInfo(formConfig.getAppId());
		return appInfo;
	}

	/**
	 * 根据业务应用id返回功能中心
	 * 
	 * @param appId
	 * @return
	 */
	public static String getBizAppOrgFuncByAppId(String appId) {
		AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
		return appInfo.getOrgFunc();
	}

	/**
	 * 根据表单获取功能中心
	 * 
	 * @param formId
	 * @return
	 */
	public static String getBizAppOrgFuncByFormId(String formId) {
		AppInfo appInfo = getBizAppByFormId(formId);
		if (appInfo == null) {
			return null;
		}
		return appInfo.getOrgFunc();
	}

}
