/*
 * One filter condition: a comparison operator, a source value and the row field name it applies
 * to. match compares a row's value against the source value as decimals, by equality or as parsed
 * longs, and accepts the row whenever the condition is incomplete or the values cannot be compared
 * as numbers.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.math.BigDecimal;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class RequestEntryMatch {
	private static final Log logger = LogFactory.getLog(RequestEntryMatch.class);

	private String compareType = null;

	private Object srcVal = null;

	private String tarKey = null;

	private RequestEntryMatch(String compareType, Object srcVal, String tarKey) {
		this.compareType = compareType;
		this.srcVal = srcVal;
		this.tarKey = tarKey;
	}

	public static RequestEntryMatch getInstance(String compareType, Object srcVal, String tarKey) {
		return new RequestEntryMatch(compareType, srcVal, tarKey);
	}

	public boolean match(Object tarVal) {
		// A missing operator or source value turns the condition off, so every value matches.
		if (compareType == null || "".equals(compareType) || srcVal == null || "".equals(srcVal)) {
			return true;
		}
		// Decimals use compareTo, so 5.0 and 5.00 count as equal under "=".
		if (tarVal instanceof BigDecimal && srcVal instanceof BigDecimal) {
			int compareTo = ((BigDecimal) tarVal).compareTo((BigDecimal) srcVal);
			return compareTo(compareTo);
		}
		// 等于就是优先级最高，为了提高效率直接比较
		if ("=".equals(compareType)) {
			return srcVal.equals(tarVal);
		}
		// 按数字比较，无法转换为数字时视为匹配
		try {
			if (tarVal instanceof Long && srcVal instanceof Long) {
				return compareTo(Long.compare((Long) tarVal, (Long) srcVal));
			}
			return compareTo(Long.compare(Long.parseLong(tarVal.toString()), Long.parseLong(srcVal.toString())));
		} catch (Exception e) {
			logger.error("tarVal:" + tarVal + ", srcVal:" + srcVal + "无法转换为数字类型。" +e.getMessage());
		}
		return true;
	}
	public String getTarKey() {
		return tarKey;
	}
	
	/**
	 * An operator other than ">", "=" or "<" accepts every value.
	 */
	private boolean compareTo(int compareTo) {
		switch(compareType) {
			case ">":
				return compareTo > 0;
			case "=":
				return compareTo == 0;
			case "<":
				return compareTo < 0;
			default:
				return true;
		}
	}
}
