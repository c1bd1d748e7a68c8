/*
 * Adds the applyorg operation to the reserve scheme list. Before the operation runs, it takes the
 * one selected row's primary key and opens the msmod_scheme_org form modally, passing that key as
 * the reserveschemeid custom parameter. Selecting none or several rows shows a tip and opens
 * nothing.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 预留方案列表插件
 *
 */
public class ReserveSchemeListPlugin extends AbstractListPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		switch (key) {
		case "applyorg":
			// 打开方案适用组织表单
			this.showFormByOrg(null);
			break;
		default:
			break;
		}
	}

	/**
	 * 根据所选预留方案打开适用组织动态表单
	 */
	public void showFormByOrg(Object schemeId) {
		ListSelectedRowCollection selectedRows = this.getSelectedRows();
		// 必须且只能选中一行数据
		if (selectedRows.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("只能选择一行数据进行操作。", "ReserveSchemeListPlugin_0",
					"mpscmm-mscommon-reserve"));
			return;
		}
		Map<String, Object> params = new HashMap<>(16);
		// The primary key of the single selected row is the scheme id that the org form receives.
		params.put("reserveschemeid", selectedRows.get(0).getPrimaryKeyValue());
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msmod_scheme_org");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParams(params);
		this.getView().showForm(showParameter);
	}

}
