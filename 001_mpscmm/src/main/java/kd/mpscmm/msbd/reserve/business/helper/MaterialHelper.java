/*
 * Resolves a material, or one of its inventory, purchase or sales views, to the material master
 * record, and reads units and shelf-life direction from it. Views are recognised by entity name. A
 * view's master is loaded through its "masterid" reference, and any other object is loaded by its
 * own id, both through the cached single-record loader.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class MaterialHelper {
	
	public static DynamicObject getMaterialByMatBiz(DynamicObject material) {
		if (material == null) {
			return null;
		}
		// 物料受控业务对象
		if ("bd_materialinventoryinfo".equals(material.getDataEntityType().getName())
				|| "bd_materialpurchaseinfo".equals(material.getDataEntityType().getName()) 
				|| "bd_materialsalinfo".equals(material.getDataEntityType().getName())) {
			QFilter qFilter = new QFilter("id", "=", material.getDynamicObject("masterid").getPkValue());
			material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { qFilter });// 缓存
		}else {
			QFilter qFilter = new QFilter("id", "=", material.getPkValue());
			material = BusinessDataServiceHelper.loadSingleFromCache("bd_material", new QFilter[] { qFilter });// 缓存
		}
		return material;
	}
	
	/**
	 * Returns the same record as getMaterialByMatBiz for the same material.
	 */
	public static DynamicObject getMaterialByMatBizByCache(DynamicObject material, Map<Object, DynamicObject> cacheMap) {
		return getMaterialByMatBiz(material);
	}
	
	/**
	 * 从物料获取业务单位，库存信息取库存单位，其他视图取基本单位
	 */
	public static DynamicObject getMaterialBizUnit(DynamicObject material) {
		//获取业务单位
		DynamicObject bizUnit = null;
		// The inventory view supplies its inventory unit and any other entity its base unit. The
		// unit is then reloaded in full by id and entity type so that all its fields are
		// available.
		String entityName = material.getDataEntityType().getName();
		if("bd_materialinventoryinfo".equals(entityName)) {
			bizUnit = material.getDynamicObject("inventoryunit");
		} else {
			bizUnit = material.getDynamicObject("baseunit");
		}
		
		//重新加载完整的单位对象
		bizUnit = BusinessDataServiceHelper.loadSingle(bizUnit.getPkValue(), bizUnit.getDataEntityType().getName());
		return bizUnit;
	}

	public static DynamicObject getMaterialPriceUnit(DynamicObject material) {
		DynamicObject bizUnit = null;
		// Returns null for any entity other than the inventory view.
		if("bd_materialinventoryinfo".equals(material.getDataEntityType().getName())) {
			bizUnit = material.getDynamicObject("inventoryunit");
		}
		return bizUnit;
	}
	
	@SuppressWarnings("AlibabaMessageNeedModify")
	public static boolean isCalShelflife(DynamicObject materialInvInfo, boolean isForword) {
		// 默认计算有效期
		String caldirec = materialInvInfo.getString("caldirection");
		// A blank or "both" direction computes shelf life in either case, and "none" never does.
		// Otherwise the result is true only for a forward calculation with the end-date direction,
		// or a backward one with the start-date direction.
		if (StringUtils.isBlank(caldirec) || CalDirectionEnum.CALBOTH.getValue().equals(caldirec)) {
			return true;
		} else if (CalDirectionEnum.CALNONE.getValue().equals(caldirec)) {
			return false;
		} else {
			return (isForword && CalDirectionEnum.CALENDDATE.getValue().equals(caldirec))
					|| (!isForword && CalDirectionEnum.CALSTARTDATE.getValue().equals(caldirec));
		}
	}
}
