/*
 * Keys of the msmod_reservebill entity. Its bill entry rows (key billentry, not entryentity)
 * describe a reserve object, its type and method. They hold material data: configured code,
 * auxiliary property, lot and lot number, and shelf-life dates and rules. They also hold units
 * with base, normal and second quantities, precision settings, and warehouse, location and
 * organization fields. Beyond field keys there are a numeric ceiling, the cache key for selected
 * lots, an application parameter entity and fixed code values for lot status, shelf-life date
 * units and end-date calculation rules.
 */
package kd.mpscmm.msbd.reserve.common.constant;

import java.math.BigDecimal;

public class ReserveBillConst {
	// entity
	public static final String ENTITY = "msmod_reservebill";
	// billentry
	public static final String BILLENTRY = "billentry";
	// field
	public static final String RESERVEOBJ_TYPE = "reserveobjtype";
	public static final String RESERVEOBJ = "reserveobj";
	public static final String RESERVEMETHOD = "reservemethod";
	public static final String MATERIAL = "material";
	public static final String CONFIGUREDCODE = "configuredcode";
	public static final String ENABLESHELFLIFEMGR = "enableshelflifemgr";
	public static final String PRODUCEDATE = "producedate";
	public static final String EXPIRYDATE = "expirydate";
	public static final String INVENTORYUNIT = "inventoryunit";
	public static final String BASEUNIT = "baseunit";
	public static final String BASEQTY = "baseqty";
	public static final String UNIT = "unit";
	public static final String QTY = "qty";
	public static final String UNIT2ND = "unit2nd";
	public static final String QTYUNIT2ND = "qtyunit2nd";
	public static final String AUXPTY = "auxpty";
	public static final String LOTNUMBER = "lotnumber";
	public static final String CREATE_DATE = "create_date";
	/**
	 * 预占主键id
	 */
	public static final String MASTERID = "masterid";
	public static final String ENABLELOT = "enablelot";
	public static final String LOT = "lot";
	public static final String PRECISION = "precision";
	public static final String PRECISIONACCOUNT = "precisionaccount";
	/**
	 * Built from a string, so its scale is exactly 2. BigDecimal.equals also compares scale, so
	 * 9999999999999.990 is not equal to it while compareTo returns 0; use compareTo for limit
	 * checks.
	 */
	public final static BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");
	public static final String AUXPTYUNIT = "auxptyunit";
	public static final String UNITCONVERTDIR = "unitconvertdir";
	@Deprecated
	public static final String CACHE_UNIT2NDRATE = "unit2ndrate";
	/**
	 * Lot status value A stands for enabled.
	 */
	public static final String LOTSTATUS_ENABLE = "A";
	public static final String ENTITY_SCMC_PARAM = "sbs_scmcapplevelparam";
	public static final String ENABLE_LOT_MAIN_FILE = "INV0003"; // 批号跟随物料启用？

	public static final String ENABLE = "enable";
	// 生成预占单时，缓存选中的批号id，key：单据主键id，val：选中的批号id集合
	public static final String SELECTLOT = "msmod_selectlot";
	public static final String BILLNO = "billno";
	public static final String SEQ = "seq";
	public static final String NUMBER = "number";
	public static final String SHELFLIFEUNIT = "shelflifeunit";
	public static final String SHELFLIFE = "shelflife";
	public static final String CALCULATIONFORENDDATE = "calculationforenddate";
	/**
	 * Shelf-life date units are stored as the lowercase words day, month and year.
	 */
	public static final String SHELFLIFE_DATEUNIT_DAY = "day";
	public static final String SHELFLIFE_DATEUNIT_MONTH = "month";
	public static final String SHELFLIFE_DATEUNIT_YEAR = "year";
	/**
	 * End-date calculation rule codes are the strings "0", "1" and "2". Compare them as text: a
	 * number or a padded value will not match.
	 */
	public static final String CALFORENDDATERULE_0 = "0";
	public static final String CALFORENDDATERULE_1 = "1";
	public static final String CALFORENDDATERULE_2 = "2";
	/**
	 * 仓库
	 */
	public static final String WAREHOUSE = "warehouse";
	/**
	 * 仓位
	 */
	public static final String LOCATION = "location";
	/**
	 * 启用库位
	 */
	public static final String ISOPENLOCATION = "isopenlocation";
	/**
	 * 主业务组织
	 */
	public static final String ORG = "org";
	/**
	 * 盘点组织
	 */
	public static final String INVORG = "invorg";
	/**
	 * 分录
	 */
    public static final String ENTRYENTITY = "entryentity";

	/**
	 * 主键
	 */
	public static final String ID = "id";
}
