/*
 * Maps discount-type codes to enum constants with localized display names: the constructor stores
 * a text bridge and a code, get scans the constants for a code, and getName loads the bridge's
 * text on each call.
 */
package kd.mpscmm.msbd.mservice.invbillscene.enums;

import kd.bos.bundle.MultiLangEnumBridge;

/**
 * @Description 折扣方式枚举，默认空，为A 折扣率 ，B 单位折扣，C 固定折扣额
 * 
 */

public enum DiscountTypeEnum {
	/**
	 * 
	 * 折扣方式为空
	 */
	NULL(new MultiLangEnumBridge("空", "DiscountTypeEnum_0", "scmc-im-common"), "NULL"),
	/**
	 * 折扣率
	 */
	DISRATE(new MultiLangEnumBridge("折扣率", "DiscountTypeEnum_1", "scmc-im-common"), "A"),
	/**
	 * 单位折扣
	 */
	UNITDIS(new MultiLangEnumBridge("单位折扣", "DiscountTypeEnum_2", "scmc-im-common"), "B"),
	/**
	 * 固定折扣额
	 */
	DISAMT(new MultiLangEnumBridge("固定折扣额", "DiscountTypeEnum_3", "scmc-im-common"), "C");
	
	private MultiLangEnumBridge bridge;
	private String value;
	
	private DiscountTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}
	
	/**
	 * 根据类型转换
	 * @param value
	 * @return 匹配的枚举，无匹配时为null
	 */
	public static DiscountTypeEnum get(String value) {
		DiscountTypeEnum type = null;
	    for (DiscountTypeEnum discountType : DiscountTypeEnum.values()) {
	    	// The match is exact and case-sensitive, so a null or unknown code returns null, while
	    	// the string "NULL" returns the NULL constant rather than null.
	    	if (discountType.getValue().equals(value)) {
	    		type = discountType;
	    		break;
	    	}
	    }
	    return type;
	}
	
	public String getName(){
		return bridge.loadKDString();
	}

	public String getValue() {
		return value;
	}
	
}
