/*
 * Shared string and char constants for splitting, joining and building SQL-like text. SPLIT_ESC is
 * the dot escaped for a regex-based split, SPLIT is the plain dot char, and AS and DESC carry
 * their own surrounding spaces.
 */
package kd.mpscmm.msbd.common.constants;

/**
 * @Description: 字符串常量
 */
public class StringConst {
	
	/**
	 * 分隔符(转义)
	 */
	public final static String SPLIT_ESC="\\.";
	
	/**
	 * 分隔符 (.)
	 */
	public final static char SPLIT='.';
	
	/**
	 * 空字符串
	 */
	public final static String EMPTY_STRING="";
	
	/**
	 * 逗号字符串
	 */
	public final static String COMMA_STRING=",";

	/**
	 * 连接符字符串
	 */
	public final static String CONNECTOR_STRING="-";

	/**
	 * 连接符
	 */
	public final static char CONNECTOR='-';
	
	/**
	 * 冒号
	 */
	public final static char COLON=':';
	
	/**
	 * 换行符
	 */
	public final static char LINE_BREAK='\n';
	
	/**
	 * 逗号
	 */
	public final static char COMMA=',';
	
	/**
	 * 单空格
	 */
	public final static char SPACE=' ';
	
	/**
	 * as
	 */
	public final static String AS=" AS ";
	
	/**
	 * 星号 与乘法运算是同一个字符
	 */
	public final static char STAR='*';
	
	/**
	 * String form of STAR, for APIs that take a String rather than a char.
	 */
	public final static String STAR_STRING="*";
	
	/**
	 * A single quote, kept as a String for concatenation.
	 */
	public final static String SQUOTE="'";
	
	public final static String UNDERLINE="_";
	
	/**
	 * 降序
	 */
	public final static String DESC=" desc";
	


}
