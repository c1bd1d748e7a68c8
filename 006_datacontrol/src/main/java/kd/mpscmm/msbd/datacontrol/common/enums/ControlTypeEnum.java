/*
 * Defines the two control types, allow and limit, each pairing a stored value with a localized
 * display name that is loaded on request through a language bridge.
 */
package kd.mpscmm.msbd.datacontrol.common.enums;

import kd.mpscmm.msbd.common.enums.MultiLangEnumBridge;

/**
 *
 * description:控制类型
 *
 */
public enum ControlTypeEnum {

	ALLOW(new MultiLangEnumBridge("允许", "ControlTypeEnum_0", "mpscmm-msbd-basedata"), "ALLOW"), 
	LIMIT(new MultiLangEnumBridge("限制", "ControlTypeEnum_1", "mpscmm-msbd-basedata"), "LIMIT");

	private MultiLangEnumBridge bridge = null;
	private String value;

	private ControlTypeEnum(MultiLangEnumBridge bridge, String value) {
		this.bridge = bridge;
		this.value = value;
	}

	public String getName() {
		return bridge.loadKDString();
	}

	public String getValue() {
		return this.value;
	}

	/**
	 * Returns the display name for a stored value, or null when no type matches; value must be
	 * non-null.
	 */
	public static String getName(String value) {
		String name = null;
		for (ControlTypeEnum item : ControlTypeEnum.values()) {
			/* 值相同则取其名称 */
			if (value.equals(item.getValue())) {
				name = item.getName();
				break;
			}
		}
		return name;
	}
}
