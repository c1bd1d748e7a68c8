/*
 * Field keys of the msmod_manulreserve entity, split between its demand entry and its inventory
 * sub-entry. Each side has a material, a base unit and a unit. The demand side keeps real
 * quantities and the inventory side keeps available quantities, each in unit, base and second-unit
 * form.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * msmod_manulreserve表的资产常量类。
 * 
 *
 */
public class ManualReserveConst {
	public static final String ENTITY = "msmod_manulreserve";
	public static final String DEMAND_ENTITY = "entryentity";
	public static final String INV_ENTITY = "invaccsubentry";
	/**
	 * Same key text as the deprecated CACHE_UNIT2NDRATE in ReserveBillConst.
	 */
	public static final String UNIT2NDRATE = "unit2ndrate";
	public static final String DEMAND_MATERIEL = "bill_entry_material";
	public static final String DEMANBASEDUNIT = "bill_entry_base_unit";
	public static final String DEMANDUNIT = "bill_entry_unit";
	public static final String REALQTY = "realqty";
	public static final String REALBASEQTY = "realbaseqty";
	public static final String REALUNIT2NDQTY = "realunit2ndqty";
	public static final String INV_MATERIAL = "material";
	public static final String INV_BASE_UNIT = "baseunit";
	public static final String INV_UNIT = "unit";
	public static final String RESERVEACCUNITQTY = "reserveaccunitqty";
	/**
	 * The constant name differs from its key. Code reading this field must use reserveaccqty,
	 * which sits beside reserveaccunitqty and reserveaccunit2ndqty.
	 */
	public static final String BASEACTSUPPLYQTY = "reserveaccqty";
	public static final String RESERVEACCUNIT2NDQTY = "reserveaccunit2ndqty";
	public static final String INV_ACCID = "invaccid";
	public static final String INV_AVBBASEQTY = "avbbaseqty";
	public static final String INV_AVBQTY = "avbqty";
	public static final String INV_AVBQTY2ND = "avbqty2nd";

}
