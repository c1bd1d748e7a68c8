/*
 * Holds a pair of column maps between balance-side and bill-side field names, each the inverse of
 * the other. Instances come from a stored mapping record through the constructor, from a
 * data-source configuration through getColsMap, or from a fixed default for the inventory
 * real-balance table. Callers read a name on one side and get its counterpart through getByBalCol
 * and getByBillCol.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;

public class ColsMap {

	private static final String F_DATA_SOURCE = "data_source";
	private static final String F_COLS_MAP = "cols_map";

	private Map<String, String> balColMap = null;
	private Map<String, String> billColMap = null;
	/**
	 * Number, name and id are set only by the record constructor; the other two paths leave them
	 * null and zero.
	 */
	private String mapNumber = null;
	private String mapName = null;
	private long mapId = 0;

	private ColsMap() {
		super();
	}

	/**
	 * 构造实例对象
	 * <p>
	 * 与balanceColMap是值与键的关系
	 *
	 * @param dbColsMap 字段映射关系单据实例对象
	 */
	public ColsMap(DynamicObject dbColsMap) {
		// Each row of the colsmap collection maps a targetobjcol key to a sourcebillcol value;
		// duplicate keys or values keep the last row read.
		DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection("colsmap");
		String keyCol = "targetobjcol";
		String valCol = "sourcebillcol";

		DynamicObject srcBill = dbColsMap.getDynamicObject("sourcebill");
		MainEntityType billType = MetadataServiceHelper.getDataEntityType((String) srcBill.getPkValue());

		Map<String, String> tempBillColMap = new HashedMap(16);
		Map<String, String> tempBalColMap = new HashedMap(16);
		for (DynamicObject row : rows) {
			String val = row.getString(valCol);
			// A blank source column, or a selectvalue equal to 1, switches the row to the
			// expression held in its formula_tag JSON.
			if (StringUtils.isBlank(val) || "1".equals(row.getString("selectvalue"))) {
//				没有选来源字段，通过公式字段进行拓展
				String formula = row.getString("formula_tag");
				Map<String, String> formulaMap = SerializationUtils.fromJsonString(formula, Map.class);
				val = formulaMap.get("expression");
				// A blank expression is stored as it is, skipping field qualification.
				if (StringUtils.isBlank(val)) {
					tempBalColMap.put(row.getString(keyCol), val);
					tempBillColMap.put(val, row.getString(keyCol));
					continue;
				}
//				对公式字段进行配置
				val = handleForMulaField(billType, val, null);
			}
			tempBalColMap.put(row.getString(keyCol), val);
			tempBillColMap.put(val, row.getString(keyCol));
		}
		// Both maps are wrapped so callers cannot change them.
		this.billColMap = Collections.unmodifiableMap(tempBillColMap);
		this.balColMap = Collections.unmodifiableMap(tempBalColMap);
		this.mapNumber = dbColsMap.getString("number");
		this.mapName = dbColsMap.getString("name");
		this.mapId = dbColsMap.getLong("id");
	}

	/**
	 * Splits an expression on plus signs, splits any term that holds a minus sign again on minus
	 * signs by recursion, and prefixes each plain field that belongs to an entry with the entry
	 * name and a dot. For example, with field b on entry e, the expression a+b-c becomes a+e.b-c.
	 * Unknown fields and header fields keep their text as it was.
	 */
	private String handleForMulaField(MainEntityType billType, String val, String sym) {
		if (StringUtils.isBlank(sym)) {
			// The default separator is a regex-escaped plus, since split takes a regular
			// expression.
			sym = "\\+";
		}
//			一级处理，处理加号
		String[] addSpl = val.split(sym);
		for (int i = 0; i < addSpl.length; i++) {
			String key = addSpl[i].trim();
			String[] split = key.split("-");
			if (split.length > 1) {
				addSpl[i] = handleForMulaField(billType, key, "-");
			} else {
//				加号减号处理完成以后，处理普通字段
				IDataEntityProperty prop = billType.findProperty(key);
				if (prop != null) {
					IDataEntityType parent = prop.getParent();
					if (parent instanceof EntryType) {
						addSpl[i] = parent.getName() + '.' + key;
					}
				}
			}
		}
		StringBuilder sb = new StringBuilder(addSpl[0]);
		for (int i = 1, length = addSpl.length; i < length; i++) {
			sb.append(sym).append(addSpl[i]);
		}
		String sbString = sb.toString();
		// Joining with the escaped plus leaves backslashes in the text, and removing them restores
		// plain plus signs.
		sbString = sbString.replace("\\", "");
		return sbString;
	}

	/**
	 * 基于配置源单的 字段配置构造实例对象
	 *
	 * @param sourceConf 配置源单
	 */
	public static ColsMap getColsMap(DynamicObject sourceConf) {

		ColsMap cols = new ColsMap();
		cols.init(sourceConf);
		return cols;
	}

	/**
	 * Built once on first use and then shared by every caller.
	 */
	private static ColsMap realBalanceColsMap;

	/**
	 * Only im_inv_realbalance has a default; any other name raises KDBizException.
	 */
	public static ColsMap getDefaultColsMap(String balName) {
		switch (balName) {
			case "im_inv_realbalance":
				return getInvColsMap();
			default:
				throw new KDBizException(String.format(
						ResManager.loadKDString("ColsMap不支持余额表“%1$s”的默认字段配置。",
								"ColsMap_0", "mpscmm-mscommon-reserve"),
						balName));
		}
	}

	private static ColsMap getInvColsMap() {
		if (realBalanceColsMap == null) {
			ColsMap cols = new ColsMap();
			Map<String, String> balColMap = new HashMap<>(32);
			Map<String, String> billColMap = new HashMap<>(32);
			cols.balColMap = balColMap;
			cols.billColMap = billColMap;
			balColMap.put("lockbaseqty", "reserve_base_qty");
			balColMap.put("lockqty", "reserve_qty");
			balColMap.put("lockqty2nd", "reserve_qty2nd");
			balColMap.put("baseqty", "baseqty");
			balColMap.put("qty", "qty");
			balColMap.put("qty2nd", "qty2nd");
			// The bill map is filled as the exact inverse, so reserve_qty maps back to lockqty.
			for (Map.Entry<String, String> entry : balColMap.entrySet()) {
				billColMap.put(entry.getValue(), entry.getKey());
			}
			realBalanceColsMap = cols;
		}
		return realBalanceColsMap;
	}

	private void init(DynamicObject sourceConf) {
		// The configured data source id decides the orientation of the maps below.
		String actualBalEntity = ((DynamicObject) sourceConf.getDynamicObject(F_DATA_SOURCE)).getPkValue().toString();

		DynamicObject colsMap = sourceConf.getDynamicObject(F_COLS_MAP);
		DynamicObject dbColsMap = BusinessDataServiceHelper.loadSingleFromCache(colsMap.getPkValue(),
				colsMap.getDynamicObjectType().getName());
		DynamicObjectCollection rows = dbColsMap.getDynamicObjectCollection("colsmap");
		String keyCol = "targetobjcol";
		String valCol = "sourcebillcol";
		Map<String, String> tempBillColMap = new HashedMap(16);
		Map<String, String> tempBalColMap = new HashedMap(16);
		for (DynamicObject row : rows) {
			tempBalColMap.put(row.getString(keyCol), row.getString(valCol));
			tempBillColMap.put(row.getString(valCol), row.getString(keyCol));
		}
		// When the data source is the mapping's source bill, balColMap is keyed by target columns;
		// otherwise the two maps swap, so balColMap is keyed by source columns.
		boolean balIsSourceCol = actualBalEntity.equals(dbColsMap.getDynamicObject("sourcebill").getPkValue());
		this.billColMap = Collections.unmodifiableMap(balIsSourceCol ? tempBillColMap : tempBalColMap);
		this.balColMap = Collections.unmodifiableMap(balIsSourceCol ? tempBalColMap : tempBillColMap);
	}

	public Map<String, String> getBalColMap() {
		return this.balColMap;
	}

	public Map<String, String> getBillColMap() {
		return this.billColMap;
	}

	public String getByBalCol(String balCol) {
		return this.balColMap.get(balCol);
	}

	public String getByBillCol(String billCol) {
		return this.billColMap.get(billCol);
	}

	public String getMapNumber() {
		return mapNumber;
	}

	public String getMapName() {
		return mapName;
	}

	public long getMapId() {
		return mapId;
	}

}
