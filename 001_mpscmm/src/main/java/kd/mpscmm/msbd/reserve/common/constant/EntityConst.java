/*
 * Entity keys used by the reserve code. Three use the msmod prefix, for an inventory field, an
 * inventory rule and a release bill. Four use the bd_ prefix, for material and its inventory,
 * purchase and sales info.
 */
package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 实体常量类。
 * 
 *
 */
public class EntityConst {
	public static final String MSMOD_INV_FIELD = "msmod_std_inv_field";
	public static final String MSMOD_INV_RULE = "msmod_reserve_inv_rule";
	public static final String MSMOD_RELEASEBILL = "msmod_releasebill";
	public static final String ENTITY_MATERIALINVINFO = "bd_materialinventoryinfo";
	public static final String ENTITY_MATERIALPURINFO = "bd_materialpurchaseinfo";
	public static final String ENTITY_MATERIALSALESINFO = "bd_materialsalinfo";
	public static final String ENTITY_BD_MATERIAL = "bd_material";
}
