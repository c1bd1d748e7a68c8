/*
 * Turns serialized rule conditions into filter objects, rewrites a QFilter tree into a SQL
 * condition string over aliased columns, and builds composite string keys from row id fields.
 * dataTypeAdapte drives the rewrite. parseFilter walks the filter and its nests in place,
 * normalizing values by the header entity's property types and prefixing field names with the left
 * alias. While doing so it collects formatted date literals in a shared map, and transferDateType
 * then wraps those literals in timestamp casts. The naming helpers map dotted field paths to alias
 * names with "__" and back, and the key builders join row values into lookup keys.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.Row;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QEmptyValue;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.QFilterValue;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceConst;

/**
 * 价格辅助类
 */
public class PriceHelper {
    private static final Log LOGGER = LogFactory.getLog(PriceHelper.class);

	private static final String HEADER = "header";
	private static final String ENTRY = "entry";
	private static final String RESULT = "result";

	/**
	 * Prefixes PriceConst.LEFT and replaces every dot with "__", so "material.id" becomes the LEFT
	 * prefix followed by "material__id"; parseFilter builds the same alias inline.
	 */
	public static String getLeftName(String sign) {
		return new StringBuffer(PriceConst.LEFT)
				.append(new StringBuffer(sign.replaceAll("\\.", "__"))).toString();
	}
	public static String getRightName(String sign) {
		return new StringBuffer(PriceConst.RIGHT)
				.append(new StringBuffer(sign.replaceAll("\\.", "__"))).toString();
	}
	/**
	 * Reverses getRightName by removing every occurrence of PriceConst.RIGHT and then turning each
	 * "__" back into a dot, so a field name that itself contains "__" also gets dots there.
	 */
	public static String backRightName(String sign) {

		sign=sign.replace(PriceConst.RIGHT, "").replaceAll("__", "\\.");

		return sign;
	}

	
	/**
	 * Unlike getLeftName, this keeps any dots in the field unchanged.
	 */
	public static String getSimpleLeftName(String field) {
		return new StringBuilder(PriceConst.LEFT).append(field).toString();
	}


	/**
	 * 将规则条件序列化字符串转换成FilterBuilder对象
	 *
	 * @param runcondition 序列化的规则条件条件
	 * @param srcType      表单type
	 * @return 转换后的FilterBuilder对象
	 */
	public static FilterBuilder convertFullStringToQFilter(String runcondition, String srcType) {
		// Returns null when either the condition text or the entity type is empty. The text must
		// be a serialized CRCondition, whose inner FilterCondition is built against srcType's
		// metadata.
		if (StringUtils.isNotEmpty(runcondition) && StringUtils.isNotEmpty(srcType)) {
			CRCondition crCondition = SerializationUtils.fromJsonString(runcondition, CRCondition.class);
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), crCondition.getFilterCondition());
			fb.buildFilter();
			return fb;
		}
		return null;
	}

	/**
	 * 将规则条件序列化字符串转换成FilterBuilder对象
	 *
	 * @param runcondition 序列化的规则条件条件
	 * @param srcType      表单type
	 * @return 转换后的FilterBuilder对象
	 */
	public static FilterBuilder convertStringToQFilter(String runcondition, String srcType) {
		// Works like convertFullStringToQFilter, but the text is a bare serialized FilterCondition
		// rather than a CRCondition wrapper.
		if (StringUtils.isNotEmpty(runcondition) && StringUtils.isNotEmpty(srcType)) {
			FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
			fb.buildFilter();
			return fb;
		}
		return null;
	}

	/**
	 * 将规则条件序列化字符串转换成FilterCondition对象
	 *
	 * @param runcondition 序列化的规则条件条件
	 * @return 转换后的FilterCondition对象
	 */
	public static FilterCondition convertStringToCondition(String runcondition) {
		if (StringUtils.isNotEmpty(runcondition)) {
			FilterCondition condition = SerializationUtils.fromJsonString(runcondition, FilterCondition.class);
			return condition;
		}
		return null;
	}
	/**
	 * Unwraps a serialized CRCondition and returns only its FilterCondition; empty text gives
	 * null.
	 */
	public static FilterCondition convertFullStringToCondition(String runcondition) {
		if (StringUtils.isNotEmpty(runcondition)) {

			CRCondition crCondition = SerializationUtils.fromJsonString(runcondition, CRCondition.class);
			return crCondition.getFilterCondition();
		}
		return null;
	}

	/**
	 * 筛选条件适配sql语句中的时间类型：2018-10-1 -> 2018-10-1 00:00:00
	 *
	 * @param totalFilter 完整过滤条件
	 * @param headType    主表元数据类型
	 */
	public static String dataTypeAdapte(QFilter totalFilter, MainEntityType headType) {
		Map<String, Set<String>> convertMap = new HashMap<>(16);
		// parseFilter mutates totalFilter in place and must run before toString, so that the
		// string carries the aliased names and the map holds every date literal to cast.
		parseFilter(totalFilter, headType, convertMap);
		return transferDateType(totalFilter.toString(), convertMap);
	}

	//字段替换为左表别名
	private static void parseFilter(QFilter totalFilter, MainEntityType headType, Map<String, Set<String>> converMap) {
		// Type conversion runs before the property is renamed below, because it looks the property
		// up on headType by its original dotted name.
		if (!totalFilter.isExpressValue()) {
			transferAndRecDataType(totalFilter, headType, converMap);
		} else {
			// 值为表达式（字段）
			String valueAlias = new StringBuffer(PriceConst.LEFT)
					.append(new StringBuffer(totalFilter.getValue().toString().replaceAll("\\.", "__"))).toString();
			totalFilter.__setValue(valueAlias);
		}
		// A filter whose property is "1" keeps that property unchanged; every other property is
		// aliased the same way as an expression value.
		if (!"1".equals(totalFilter.getProperty())) {
			String alias = new StringBuffer(PriceConst.LEFT)
					.append(new StringBuffer(totalFilter.getProperty().replaceAll("\\.", "__"))).toString();
			totalFilter.__setProperty(alias);
		}

		// The recursion over nests shares converMap, so dates from any depth are collected.
		List<QFilter.QFilterNest> listFilterNest = totalFilter.getNests(false);
		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			parseFilter(nestFilter, headType, converMap);
		}
	}

	// '2018-10-01 00:00:00' -> cast('2018-10-01 00:00:00' as timestamp)
	private static String transferDateType(String conditionStr, Map<String, Set<String>> convertMap) {
		if (convertMap.get("date") != null) {
			for (String date : convertMap.get("date")) {
				// Each distinct date is replaced once across all its quoted occurrences, e.g.
				// '2018-10-01 00:00:00' becomes cast('2018-10-01 00:00:00' as timestamp); the
				// yyyy-MM-dd HH:mm:ss text holds no regex metacharacters.
				Pattern p = Pattern.compile("'" + date + "'");
				Matcher m = p.matcher(conditionStr);
				conditionStr = m.replaceAll("cast('" + date + "' as timestamp)");
			}
		}
		LOGGER.info("final filterstr:" + conditionStr);
		return conditionStr;
	}

	/**
	 * 转换bool类型的值：1,0 -> true,false 文本类型: '' ,' ' -> ''
	 */
	private static void transferAndRecDataType(QFilter totalFilter,
											   MainEntityType headType, Map<String, Set<String>> converMap) {

		// An "is not null" test needs no operand, so any value is dropped.
		if ("is not null".equals(totalFilter.getCP())) {
			totalFilter.__setValue(null);

		} else if (totalFilter.getValue() instanceof QEmptyValue
				|| ("not exists".equals(totalFilter.getCP())
				&& totalFilter.getValue() != null
				&& (totalFilter.getValue() instanceof QFilterValue)
				&& "1 = 1".equals(totalFilter.getValue().toString()))) {
			// Empty values, and "not exists" over a "1 = 1" filter value, become "is null". For a
			// long property named id, "= 0" is ORed in so that ids of 0 also match.
			IDataEntityProperty ep = DataSetHelper.findPropertys(headType, totalFilter.getProperty());
			totalFilter.__setCP("is null");
			totalFilter.__setValue(null);
			if (ep instanceof LongProp) {
				if ("id".equals(ep.getName())) {
					// id为null或0的都要满足条件
					totalFilter.or(new QFilter(totalFilter.getProperty(), "=", Long.valueOf("0")));
				}
			}
		} else {
			IDataEntityProperty ep = DataSetHelper.findPropertys(headType, totalFilter.getProperty());
			if (ep instanceof BooleanProp) {
				// Only the string "1" becomes true; any other value, including null, becomes
				// false.
				totalFilter.__setValue("1".equals(totalFilter.getValue()));
			} else if (ep instanceof DateProp || ep instanceof DateTimeProp) {
				if (totalFilter.getValue() != null) {
					// The value is cast to java.util.Date, formatted to second precision, and
					// recorded in converMap under "date" for transferDateType.
					Date value = (Date) totalFilter.getValue();
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					if (converMap.get("date") == null) {
						converMap.put("date", new HashSet<String>() {
							{
								add(format.format(value));
							}
						});
					} else {
						converMap.get("date").add(format.format(value));
					}
				}
			} else if (ep instanceof TimeProp) {
				// 时间类型不做转换
			} else if (ep instanceof TextProp) {
				if (totalFilter.getValue() != null) {
					Object filterValue = totalFilter.getValue();
					if (filterValue instanceof String) {
						String value = (String) totalFilter.getValue();
						// Quoted empty or single-space literals, in single or double quotes, are
						// turned into an empty string.
						if ("''".equals(value) || "' '".equals(value)) {
							totalFilter.__setValue("");
						} else if ("\"\"".equals(value) || "\" \"".equals(value)) {
							totalFilter.__setValue("");
						}
					} else if (filterValue instanceof List) {
						// List values are changed in place, element by element, by the same rule.
						List<String> valueList = (List<String>) filterValue;
						for (int s = 0; s < valueList.size(); s++) {
							String value = valueList.get(s);
							if ("''".equals(value) || "' '".equals(value)) {
								valueList.set(s, "");
							} else if ("\"\"".equals(value) || "\" \"".equals(value)) {
								valueList.set(s, "");
							}
						}
					}
				}
			}
		}
	}


	/**
	 * 拆解组合过滤条件，获得最小粒度过滤条件列表
	 *
	 * @param totalFilter 完整过滤条件
	 *
	 * @return 过滤单元
	 */
	public static List<QFilter> transferToQFilters(QFilter totalFilter) {
		// Flattens the nested filter tree depth-first into its single conditions, root first. A
		// filter whose property is "1" is left out, but its nests are still visited. Null input
		// gives null.
		if (totalFilter == null) {
			return null;
		}
		List<QFilter> result = new ArrayList<>();
		if (!"1".equals(totalFilter.getProperty())) {
			result.add(totalFilter);
		}
		List<QFilter.QFilterNest> listFilterNest = totalFilter.getNests(false);
		for (QFilter.QFilterNest nest : listFilterNest) {
			QFilter nestFilter = nest.getFilter();
			List<QFilter> nestFilters = transferToQFilters(nestFilter);
			if (nestFilters != null) {
				result.addAll(nestFilters);
			}
		}
		return result;
	}

	/**
	 * 多主键字段的值以__连接
	 *
	 * @param quoteKeyInfo 主键字段信息
	 * @param row          记录
	 * @return 拼接后的key
	 */
	public static String generateRowKey(PriceEntityKeyInfo quoteKeyInfo, Row row) {
		// Joins the values of the left id fields with "__" in list order, e.g. values 10 and 20
		// give "10__20"; a null value appends "null". The list must hold at least one field.
		StringBuilder key = new StringBuilder();
		key.append(row.get(quoteKeyInfo.getLEFTIDFIELDS().get(0)));
		for (int i = 1; i < quoteKeyInfo.getLEFTIDFIELDS().size(); i++) {
			String idField = quoteKeyInfo.getLEFTIDFIELDS().get(i);
			key.append("__").append(row.get(idField));
		}
		return key.toString();
	}


	/**
	 * Each id value is followed by "$$", and the price field ends the key, e.g. values 10 and 20
	 * with field "price" give "10$$20$$price".
	 */
	public static String generateKey(PriceEntityKeyInfo quoteKeyInfo, Row row, String priceField) {
		StringBuilder newKey = new StringBuilder();
		for (String idField : quoteKeyInfo.getLEFTIDFIELDS()) {
			newKey.append(row.get(idField)).append("$$");
		}
		newKey.append(priceField);
		return newKey.toString();
	}

	public static String generateSimpleKey(PriceEntityKeyInfo quoteKeyInfo, Row row, String priceField) {
		StringBuilder newKey = new StringBuilder();
		// With one id field this matches generateKey. With more, the last id field is left out, so
		// fields a, b, c with values 1, 2, 3 give "1$$2$$price". An empty list yields only the
		// price field.
		if(quoteKeyInfo.getLEFTIDFIELDS().size()==1) {
			for (String idField : quoteKeyInfo.getLEFTIDFIELDS()) {
				newKey.append(row.get(idField)).append("$$");
			}
		}
		else {
			for (int i = 0; i < quoteKeyInfo.getLEFTIDFIELDS().size() - 1; i++) {
				newKey.append(row.get(quoteKeyInfo.getLEFTIDFIELDS().get(i))).append("$$");
			}
		}
		newKey.append(priceField);
		return newKey.toString();
	}
	
	/**
	 * Strips one leading minus, then requires digits with an optional dot and more digits: "-12.5"
	 * and "3." pass, while ".5", "-" and "1e3" do not. str must not be null.
	 */
	public static boolean isNumeric(String str) {
	    if (str.startsWith("-")){
	        str=str.replaceFirst("-","");
	    }

	    Pattern pattern = Pattern.compile("\\d+(|\\.)?\\d*");
	    Matcher isNum = pattern.matcher(str);
	    if (isNum.matches()){
	        return true;
	    }else{
            return false;
        }
	}
}
