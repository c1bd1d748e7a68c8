/*
 * Installs a list data provider for the data-control scheme list. After each page of rows is
 * fetched, it replaces the stored return-object field key in every row with that field's display
 * name from the data-control model metadata. Rows whose key is blank, or is not a field of the
 * model, keep the raw key.
 */
package kd.mpscmm.msbd.datacontrol.formplugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.common.consts.DataCtrlModelConst;
import kd.mpscmm.msbd.datacontrol.common.consts.DataCtrlSchemeConst;

public class DataCtrlSchemeListPlugin extends AbstractListPlugin {

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs e) {
		super.beforeCreateListDataProvider(e);
		e.setListDataProvider(new ReturnObjListDataProvider());
	}

	static class ReturnObjListDataProvider extends ListDataProvider {
		@Override
		public DynamicObjectCollection getData(int startRowIndex, int endRowIndex) {
			DynamicObjectCollection rows = super.getData(startRowIndex, endRowIndex);
			if (rows.isEmpty()) {
				return rows;
			}
			Map<String, IDataEntityProperty> allFields = EntityMetadataCache
					.getDataEntityType(DataCtrlModelConst.DT).getAllFields();
			DynamicObject row0 = rows.get(0);
			DataEntityPropertyCollection properties = row0.getDataEntityType().getProperties();
			// The first row's type decides for the whole page; if the list does not load the
			// return-object column, nothing is changed.
			if (properties.containsKey(DataCtrlSchemeConst.RETURNOBJECT)) {
				//赋值返回对象的名称
				for (DynamicObject row : rows) {
					String returnObj = (String) row.get(DataCtrlSchemeConst.RETURNOBJECT);
					if(!CommonUtils.isNull(returnObj)&&allFields.get(returnObj)!=null) {
						row.set(DataCtrlSchemeConst.RETURNOBJECT, allFields.get(returnObj).getDisplayName());
					}
				}
			}
			return rows;
		}
	}
}
