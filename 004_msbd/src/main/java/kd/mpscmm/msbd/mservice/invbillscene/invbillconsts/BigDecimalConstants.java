/*
 * Shared BigDecimal values and scale defaults; the values carry different scales (ONE has scale 1,
 * ZERO scale 2), so compare with compareTo, since BigDecimal.equals also checks scale and new
 * BigDecimal("0").equals(ZERO) is false.
 */
package kd.mpscmm.msbd.mservice.invbillscene.invbillconsts;

import java.math.BigDecimal;

public class BigDecimalConstants {
	/**
	 *  1是1
	 */
	public static final BigDecimal ONE = new BigDecimal("1.0");

	/**
	 * 0是0
	 */
	public static final BigDecimal ZERO = new BigDecimal("0.00");
	
	/**
	 * 100是100
	 */
	public static final BigDecimal ONEHUNDRED = new BigDecimal("100.0");
	
	/**
	 * 默认的精度
	 */
	public static final int PRECISION_DEFAUL = 2;


	/**
	 * 数据库默认的精度
	 */
	public static final int PRECISION_DEFAUL_DB = 10;
	
	/**
	 * 默认的汇率值1
	 */
	public static final BigDecimal EXCHANGERATE_DEFAULT = new BigDecimal("1.0");

	/**
	 * 数据库最大存储值
	 */
	public static final BigDecimal MAX_BIGDECIMAL_VALUE = new BigDecimal("9999999999999.99");

}
