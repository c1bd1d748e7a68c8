/*
 * Converts pricing bills, given as DynamicObject arrays or as lists of maps, into in-memory algo
 * DataSets whose columns are the requested header fields, then entry fields, then key fields.
 * PropertySort fixes that column order, getRowMeta derives column types from an empty query on the
 * entity or from entity metadata, and the row builders fill each Object[] in the same order,
 * replacing nulls with per-type defaults. With entry lines each row is one bill line joined with
 * its header; without them each row is one bill. Small lookups report which aliases a DataSet
 * holds.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;

public class DataSetHelper {
    private static final Log LOGGER = LogFactory.getLog(DataSetHelper.class);

    /**
     * 参数不完全的情况下，可以通过map来创建映射RowMeta，返回dataSet
     */
    public static DataSet toDataSetByMap(List<Map<String, Object>> listEntrys, String entityType, List<String> dimensions, List<String> alias, PriceEntityKeyInfo qccInfo) {

        // 如果报价单数据为0，则不需要转化
        if (listEntrys.size() <= 0) {
            // An empty list yields null rather than an empty DataSet, so callers must null-check
            // the result.
            return null;
        }

        List<String> headerProperties = new ArrayList<>();
        List<String> entryProperties = new ArrayList<>();
        List<String> headerAlias = new ArrayList<>();
        List<String> entryAlias = new ArrayList<>();
        // alias must run parallel to dimensions; a dimension goes to the entry group when its path
        // contains the entry name anywhere, otherwise to the header group, and its alias follows
        // it.
        for (int i = 0; i < dimensions.size(); i++) {
            //属性
            String property = dimensions.get(i);
            if (property.contains(qccInfo.getEntryName())) {
                //存在分录名称在字段前缀中
                entryProperties.add(property);
                entryAlias.add(alias.get(i));
            } else {
                headerProperties.add(property);
                headerAlias.add(alias.get(i));
            }
        }
        //获得查询字段和别名的全集
        RowMeta quoteRowMeta = getRowMeta(entityType, qccInfo, headerProperties, entryProperties, headerAlias, entryAlias);
        // The same PropertySort order is rebuilt here so that index p in allProperties matches
        // column p of quoteRowMeta, including the trailing key columns whose map keys are the ID
        // field paths.
        PropertySort propertySort = new PropertySort(qccInfo, headerProperties, entryProperties, headerAlias, entryAlias).invoke();
        List<String> allProperties = propertySort.getAllProperties();

        Collection<Object[]> quoteBillList = new ArrayList<>();
        if (listEntrys.size() > 0) {//逐条记录按字段顺序取值
            for (int i = 0; i < listEntrys.size(); i++) {
                Object[] quoteRow = new Object[quoteRowMeta.getFieldCount()];
                Map<String, Object> properties = listEntrys.get(i);
                for (int p = 0; p < allProperties.size(); p++) {
                    // Map keys are the full property paths, not aliases; a missing key reads as
                    // null and is defaulted by column type, so an absent BigDecimal column becomes
                    // BigDecimal.ZERO while an absent String column stays null.
                    quoteRow[p] = defaultValue4Null(properties.get(allProperties.get(p)), quoteRowMeta.getFields()[p].getDataType());
                }
                quoteBillList.add(quoteRow);
            }
        }

        DataSet dataSet = Algo.create("DateSetHelper").createDataSet(quoteBillList.iterator(), quoteRowMeta);//返回一个新的DataSet，可以进行运算加载分组字段数据
        return dataSet;

    }

    /**
     * 将单据数组参考属性列表创建为dataSet
     * @param cc 单据列表
     * @param properties 属性列表，EntryName用分录名，返回的dataSet为笛卡尔积
     * @param alias 返回的dataSet的列名
     */
    public static DataSet toDataSet(DynamicObject[] cc, String entityType, String[] properties, String[] alias,
        PriceEntityKeyInfo qccInfo) {
        //如果报价单数据为0，则不需要转化
        if (cc.length <= 0) {
            // As in toDataSetByMap, no bills means a null result.
            return null;
        }
        // With an entry count of zero there is one row per bill; otherwise dataSet4Whole emits one
        // row per entry line and repeats the header values on each.
        if (qccInfo.getEntryCount() == 0) {
            return dataSet4Header(cc, entityType, properties, alias, qccInfo);
        }
        else {
            return dataSet4Whole(cc, entityType, properties, alias, qccInfo);
        }
    }

    /**
     * Builds one row per bill from header paths only; the entry lists are passed as null, so the
     * row meta holds the header columns followed by the key columns.
     */
    private static DataSet dataSet4Header(DynamicObject[] cc, String entityType, String[] properties, String[] alias,
        PriceEntityKeyInfo qccInfo) {
        RowMeta quoteRowMeta = getRowMeta(entityType, qccInfo, Arrays.asList(properties), null, Arrays.asList(alias),
            null);
        Collection<Object[]> quoteBillList = new ArrayList<>(cc.length);
        for (int i = 0; i < cc.length; i++) {
            DynamicObject quoteBill = cc[i];
            Object[] quoteRow = new Object[quoteRowMeta.getFieldCount()];
            for (int k = 0; k < properties.length; k++) {
                String headProperty = properties[k];
                String[] headDividePropertys = headProperty.split("\\.");
                // Each path is walked from the bill itself starting at segment 0, so "a.b" reads
                // field b of the object held in field a.
                quoteRow[k] = getValue(headDividePropertys, 0, quoteBill, quoteRowMeta.getFields()[k].getDataType());
            }
            // Only the last column is written as a key, with the bill's primary key or 0L when it
            // has none; any earlier key columns stay null.
            quoteRow[quoteRowMeta.getFieldCount() - 1] = quoteBill.getPkValue() == null ? Long.valueOf(0L)
                : quoteBill.getPkValue();
            quoteBillList.add(quoteRow);

        }
        return createDataSet(quoteRowMeta, quoteBillList);
    }

    /**
     * One row per entry line: header columns, then entry columns, then three trailing key columns
     * for bill id, entry id and line sequence.
     */
    private static DataSet dataSet4Whole(DynamicObject[] cc, String entityType, String[] properties, String[] alias,
        PriceEntityKeyInfo qccInfo) {
        List<String> headerProperties = new ArrayList<>();
        List<String> entryProperties = new ArrayList<>();
        List<String> headerAlias = new ArrayList<>();
        List<String> entryAlias = new ArrayList<>();
        // Same header/entry split as in toDataSetByMap; alias must match properties by index.
        for (int i = 0; i < properties.length; i++) {
            //属性
            String property = properties[i];
            if (property.contains(qccInfo.getEntryName())) {
                //存在分录名称在字段前缀中
                entryProperties.add(property);
                entryAlias.add(alias[i]);
            } else {
                headerProperties.add(property);
                headerAlias.add(alias[i]);
            }
        }

        //获得查询字段和别名的全集
        //获取数据集时，将所有的字段均查询出来，后续再依据编码进行赋值
        RowMeta quoteRowMeta = getRowMeta(entityType, qccInfo, headerProperties, entryProperties, headerAlias,
            entryAlias);
        Collection<Object[]> quoteBillList = new ArrayList<>();

        for (int i = 0; i < cc.length; i++) {
            DynamicObject quoteBill = cc[i];
            DynamicObjectCollection quoteEntry;
            try {
                // Any failure reading the entry collection is reported as a business exception
                // carrying the localized message DataSetHelper_0.
                quoteEntry = quoteBill.getDynamicObjectCollection(qccInfo.getEntryName());
            } catch (Exception e) {
                String message = ResManager.loadKDString("取价单据未传递分录信息。", "DataSetHelper_0",
                    "mpscmm-msbd-pricemodel", new Object[0]);
                throw new KDBizException(message);
            }

            // Every bill must carry at least one entry line; a null or empty collection aborts the
            // whole conversion instead of skipping that bill.
            if (quoteEntry == null || quoteEntry.size() <= 0) {
                String message = ResManager.loadKDString("取价单据未维护分录信息。", "DataSetHelper_1",
                    "mpscmm-msbd-pricemodel", new Object[0]);
                throw new KDBizException(message);
            }
            //展开循环行赋值，字段一一对应
            for (int j = 0; j < quoteEntry.size(); j++) {
                DynamicObject quoteEntryInfo = (DynamicObject) quoteEntry.get(j);
                Object[] quoteRow = new Object[quoteRowMeta.getFieldCount()];
                //字段赋值
                for (int k = 0; k < headerProperties.size(); k++) {
                    String headProperty = headerProperties.get(k);
                    String[] headDividePropertys = headProperty.split("\\.");
                    // Header columns occupy indexes 0 to headerProperties.size()-1 and are re-read
                    // for every entry line of the same bill.
                    quoteRow[k] = getValue(headDividePropertys, 0, quoteBill, quoteRowMeta.getFields()[k].getDataType());
                }
                for (int s = 0; s < entryProperties.size(); s++) {
                    String entryProperty = entryProperties.get(s);
                    String[] entryDividePropertys = entryProperty.split("\\.");
                    // Entry paths start at segment 1 to skip the entry name, so a path
                    // entryName.material.number reads material and then number from the entry
                    // line; these columns sit right after the header columns.
                    quoteRow[s + headerProperties.size()] = getValue(entryDividePropertys, 1, quoteEntryInfo,
                        quoteRowMeta.getFields()[s + headerProperties.size()].getDataType());
                }
                // The last three columns receive the bill pk, the entry pk (each 0L when absent)
                // and the 1-based line number, so the ID fields are expected to supply exactly
                // three trailing columns here; the first line of each bill gets 1.
                quoteRow[quoteRowMeta.getFieldCount() - 3] = quoteBill.getPkValue() == null ? Long.valueOf(0L)
                    : quoteBill.getPkValue();
                quoteRow[quoteRowMeta.getFieldCount() - 2] = quoteEntryInfo.getPkValue() == null ? Long.valueOf(0L)
                    : quoteEntryInfo.getPkValue();
                quoteRow[quoteRowMeta.getFieldCount() - 1] = j + 1;
                quoteBillList.add(quoteRow);
            }
        }
        return createDataSet(quoteRowMeta, quoteBillList);

    }

    private static DataSet createDataSet(RowMeta quoteRowMeta, Collection<Object[]> quoteBillList) {
        //返回一个新的DataSet，可以进行运算加载分组字段数据
        DataSet dataSet = Algo.create("DateSetHelper").createDataSet(quoteBillList.iterator(), quoteRowMeta);
        return dataSet;
    }

    /**
     * Column order comes from PropertySort; types come from an empty query when the entity has its
     * own table, otherwise from entity metadata.
     */
    private static RowMeta getRowMeta(String entityType, PriceEntityKeyInfo qccInfo, List<String> headerProperties,
        List<String> entryProperties, List<String> headerAlias, List<String> entryAlias) {
        PropertySort propertySort =
            new PropertySort(qccInfo, headerProperties, entryProperties, headerAlias, entryAlias).invoke();

        List<String> allProperties = propertySort.getAllProperties();
        List<String> allAlias = propertySort.getAllAlias();
        //判断是否有中间表的关系
        if (qccInfo.isHasTable()) {
            for (int i = 0; i < allProperties.size(); i++) {
                // The list rewritten here is PropertySort's own new list, so callers' property
                // lists are not changed; each item becomes "path alias", e.g. "material.number
                // matnum".
                allProperties.set(i, new StringBuffer(allProperties.get(i)).append(new StringBuffer(" "))
                    .append(new StringBuffer(allAlias.get(i))).toString());
            }
            String selectProperties = String.join(",", allProperties);//将属性和别名，遍历取出形成符合sql的字符串

            DataSet stereotype = null;
            try {
                // The select string joins all "path alias" pairs with commas, so the returned
                // columns are named by alias and typed by the query itself.
                stereotype =
                    QueryServiceHelper.queryDataSet("DateSetHelper", entityType, selectProperties, new QFilter[] {
                        QFilter.of("1!=1")}, "id", 1);//保证这里的查询不会出现数据的情况，仅需要它的元数据
                RowMeta rowMeta = stereotype.getRowMeta();
                // The DataSet is closed as soon as its row meta is read, since no rows are needed.
                stereotype.close();
                return rowMeta;
            } catch (Exception e) {//查询失败时，依据实体元数据构建
                // A failure while closing is attached to the query exception as suppressed before
                // falling back to metadata.
                try {
                    if (stereotype != null) {
                        stereotype.close();
                    }
                } catch (Throwable ex) {
                    e.addSuppressed(ex);
                }
                return getRowMeta4NotExistTable(entityType, qccInfo, headerProperties, entryProperties, allAlias);
            }
        } else {
            return getRowMeta4NotExistTable(entityType, qccInfo, headerProperties, entryProperties, allAlias);
        }

    }

    /**
     * Resolves a DataType for each header path, entry path and key field and pairs them with
     * allAlias by position, so allAlias must hold exactly those columns in that order.
     */
    private static RowMeta getRowMeta4NotExistTable(String entityType, PriceEntityKeyInfo qccInfo,
        List<String> headerProperties, List<String> entryProperties, List<String> allAlias) {
        List<DataType> dataTypes_head = new ArrayList<>(headerProperties.size());
        List<DataType> dataTypes_entry = new ArrayList<>(entryProperties != null ? entryProperties.size() : 0);
        List<DataType> dataType_key = new ArrayList<>(qccInfo.getIDFIELDS().size());
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        try {
            headerProperties.forEach(p -> {
                IDataEntityProperty ep = findPropertys(headType, p);
                dataTypes_head.add(transferDataType(ep));
            });
            if (entryProperties != null && entryProperties.size() > 0) {
                // Entry paths are looked up in the entry's own type, found by entry name among the
                // main type's entities.
                EntityType entryType = headType.getAllEntities().get(qccInfo.getEntryName());
                entryProperties.forEach(p -> {
                    //分录属性去掉前缀组合
                    p = p.replace(new StringBuffer(qccInfo.getEntryName()).append("."), "");
                    IDataEntityProperty ep = findPropertys(entryType, p);
                    dataTypes_entry.add(transferDataType(ep));
                });
            }
            qccInfo.getIDFIELDS().forEach(p -> {
                IDataEntityProperty ep = findPropertys(headType, p);
                // A key field "id" with no matching property is treated as the primary key and
                // typed Long through a fresh PKFieldProp.
                if (ep == null && "id".equals(p)) {
                    dataType_key.add(transferDataType(new PKFieldProp()));
                } else {
                    dataType_key.add(transferDataType(ep));
                }
            });
            // Type order must mirror PropertySort: header, entry, then keys.
            List<DataType> dataTypes = new ArrayList<>(allAlias.size());
            dataTypes.addAll(dataTypes_head);
            dataTypes.addAll(dataTypes_entry);
            dataTypes.addAll(dataType_key);
            RowMeta rowMeta = new RowMeta(allAlias.toArray(new String[0]), dataTypes.toArray(new DataType[0]));
            return rowMeta;
        } catch (Exception ex) {

            String message =
                ResManager.loadKDString("取价单据元数据可能存在字段无法确定数据类型导致无法完成读取。", "DataSetHelper_2",
                    "mpscmm-msbd-pricemodel", new Object[0]);
            throw new KDBizException(message);
        }
    }

    /**
     * Walks a dotted path recursively from startIndex: intermediate segments step into nested
     * DynamicObjects, and the final segment returns a base-data object's primary key or the raw
     * value defaulted by type.
     */
    private static Object getValue(String[] dividePropertys, int startIndex, DynamicObject source, DataType type) {
        if (startIndex < dividePropertys.length) {
            try {
                if (startIndex == dividePropertys.length - 1) {
                    // Reducing references to their pk matches transferDataType mapping
                    // BasedataProp to Long.
                    if (source.get(dividePropertys[startIndex]) instanceof DynamicObject) {//如果是动态对象，则按照基础资料的id去取
                        return ((DynamicObject) source.get(dividePropertys[startIndex])).getPkValue();
                    } else {
                        return defaultValue4Null(source.get(dividePropertys[startIndex]), type);
                    }
                } else {
                    // If this step returns null, the next source.get throws and the catch returns
                    // the type default; e.g. an empty material on "material.number" with a String
                    // column yields null.
                    source = source.getDynamicObject(dividePropertys[startIndex]);
                    ++startIndex;
                    return getValue(dividePropertys, startIndex, source, type);
                }
            } catch (Exception e) {
                //如果有异常，表示源数据类型和目标数据类型有不一致的情况
                return defaultValue4Null(null, type);
            }
        } else {
            // A path shorter than startIndex returns plain null, not a type default; e.g. a
            // one-segment entry path read from segment 1.
            return null;
        }
    }

    /**
     * 将源数据的null值，按照类型给默认值
     * @param value 源数据
     * @param type 目标数据类型
     */
    public static Object defaultValue4Null(Object value, DataType type) {
        // Defaults follow the type's name: Long gets 0L, Integer 0, BigDecimal ZERO and Boolean
        // FALSE, while String, Date and Timestamp stay null; any other type keeps the null.
        if (value == null) {
            if (type.getName().equals("Long")) {
                return 0L;
            } else if (type.getName().equals("String")) {
                return null;//用null值，而不是空字符串
            } else if (type.getName().equals("BigDecimal")) {
                return BigDecimal.ZERO;
            } else if (type.getName().equals("Timestamp")) {
                return null;
            } else if (type.getName().equals("Date")) {
                return null;
            } else if (type.getName().equals("Integer")) {
                return 0;
            } else if (type.getName().equals("Boolean")) {
                return Boolean.FALSE;
            } else {
                return value;
            }
        } else {
            return value;
        }
    }

    /**
     * 将实体字段类型转变为数据集可以识别的类型
     */
    private static DataType transferDataType(IDataEntityProperty ep) {
        // The first matching instanceof wins; base data maps to Long because its values are stored
        // as the referenced object's pk, DateTimeProp maps to DateType, TimeProp to TimestampType,
        // and an unrecognised or null property yields null.
        if (ep instanceof BasedataProp) {
            return DataType.LongType;
        } else if (ep instanceof TextProp) {
            return DataType.StringType;
        } else if (ep instanceof BooleanProp) {
            return DataType.BooleanType;
        } else if (ep instanceof IntegerProp) {
            return DataType.IntegerType;
        } else if (ep instanceof DecimalProp) {
            return DataType.BigDecimalType;
        } else if (ep instanceof ComboProp) {
            return DataType.StringType;
        } else if (ep instanceof DateProp) {
            return DataType.DateType;
        } else if (ep instanceof DateTimeProp) {
            return DataType.DateType;
        } else if (ep instanceof TimeProp) {
            return DataType.TimestampType;
        } else if (ep instanceof LongProp) {
            return DataType.LongType;
        } else if (ep instanceof PKFieldProp) {
            return DataType.LongType;
        } else {
            return null;
        }

    }

    /**
     * 按属性全路径逐级查找实体属性
     * @param mainType 主实体类型
     * @param fullPropName 属性全名称
     * @return 实际属性对象
     */
    public static IDataEntityProperty findPropertys(EntityType mainType, String fullPropName) {
        // First tries the whole path on mainType, then resolves only the first segment and
        // recurses with the rest; e.g. "entry.material.number" not found directly finds "entry" as
        // an EntryProp, recurses on the entry type with "material.number", where "material" as a
        // BasedataProp recurses into its base-data type with "number".
        String[] keys = fullPropName.split("\\.");
        List<String> list = new ArrayList<>(keys.length);
        for (int i = 0; i < keys.length; i++) {
            list.add(keys[i]);
        }

        IDataEntityProperty property = mainType.findProperty(fullPropName);
        if (property != null) {
            return property;
        } else {
            IDataEntityProperty headProp = mainType.findProperty(list.get(0));

            // An unknown first segment, including a one-segment path that the full lookup already
            // missed, gives null.
            if (headProp == null) {
                return null;
            } else {
                IDataEntityProperty headProp1;
                // A sub-entry is reachable only from an entry type and is looked up among the
                // parent main type's entities by the sub-entry property's name.
                if (headProp instanceof SubEntryProp) {
                    list.remove(0);
                    String leftString = StringUtils.join(list.toArray(), ".");
                    if (mainType instanceof EntryType) {
                        EntityType entryType = ((MainEntityType) mainType.getParent()).getAllEntities().get(headProp.getName());
                        return findPropertys(entryType, leftString);
                    } else {
                        return null;
                    }
                } else if (headProp instanceof EntryProp) {
                    list.remove(0);
                    String leftString = StringUtils.join(list.toArray(), ".");
                    // An entry is reachable only from a main entity type; from any other type the
                    // lookup gives null.
                    if (mainType instanceof MainEntityType) {
                        EntityType entryType = ((MainEntityType) mainType).getAllEntities().get(headProp.getName());
                        return findPropertys(entryType, leftString);
                    } else {
                        return null;
                    }
                } else if (headProp instanceof BasedataProp) {
                    headProp1 = (BasedataProp) headProp;
                    MainEntityType baseEntityType2 = (MainEntityType) ((BasedataProp) headProp1).getComplexType();
                    list.remove(0);
                    String leftString = StringUtils.join(list.toArray(), ".");
                    return findPropertys(baseEntityType2, leftString);
                } else {
                    // Any other first segment, such as a plain field followed by more segments,
                    // cannot be navigated and yields null.
                    return null;
                }
            }
        }
    }

    /**
     * 按表头、分录、主键的顺序合并查询字段和别名
     */
    private static class PropertySort {
        private PriceEntityKeyInfo qccInfo;
        private List<String> headerProperties;
        private List<String> entryProperties;
        private List<String> headerAlias;
        private List<String> entryAlias;
        private List<String> allProperties;
        private List<String> allAlias;

        public PropertySort(PriceEntityKeyInfo qccInfo, List<String> headerProperties, List<String> entryProperties,
            List<String> headerAlias, List<String> entryAlias) {
            this.qccInfo = qccInfo;
            this.headerProperties = headerProperties;
            this.entryProperties = entryProperties;
            this.headerAlias = headerAlias;
            this.entryAlias = entryAlias;
        }

        public List<String> getAllProperties() {
            return allProperties;
        }

        public List<String> getAllAlias() {
            return allAlias;
        }

        /**
         * invoke must run before getAllProperties or getAllAlias, which otherwise return null;
         * each call builds fresh lists.
         */
        public PropertySort invoke() {
            allProperties = new ArrayList<>();
            allAlias = new ArrayList<>();
            allProperties.addAll(headerProperties);
            allAlias.addAll(headerAlias);
            // Entry lists are null in the header-only case and are then skipped.
            if (entryProperties != null) {
                allProperties.addAll(entryProperties);
            }
            if (entryAlias != null) {
                allAlias.addAll(entryAlias);
            }
            // Key paths come from getIDFIELDS and their column names from getLEFTIDFIELDS, matched
            // by position, so both lists must have the same length and order.
            qccInfo.getIDFIELDS().forEach(f -> allProperties.add(f));
            qccInfo.getLEFTIDFIELDS().forEach(f -> allAlias.add(f));
            return this;
        }
    }

    /**
     * 是否有该字段
     * @param sign 目标字段
     */
    public static boolean isIncludeField(String sign, DataSet result) {
        boolean include = false;
        // Compares names exactly and case-sensitively over all columns; true if any column
        // matches.
        Field[] fields = result.getRowMeta().getFields();
        for (Field field : fields) {
            if (field.getName().equals(sign)) {
                include = true;
            }
        }
        return include;
    }

    /**
     * 在特定数据集中获取特定字段列表存在的子集
     * @param aliasFields 特定别名列表
     * @param result 数据集
     * @return 存在于数据集合的子集别名列表
     */
    public static List<String> getIncludeFields(List<String> aliasFields, DataSet result) {
        Field[] fields = result.getRowMeta().getFields();
        List<String> includeFields = new ArrayList<>();
        // The result keeps the order of aliasFields and drops aliases the DataSet lacks; a
        // duplicate alias in the input appears twice.
        for (String aliasField : aliasFields) {
            for (Field field : fields) {
                if (field.getName().equals(aliasField)) {
                    includeFields.add(aliasField);
                }
            }
        }
        return includeFields;
    }

    /**
     * 将一般值按照dataSet值列对应的规则进行换算
     * @param value 非特殊的值，可以按照dataSet默认的标准处理
     * @return 值列对应的值
     */
    public static String getDataSetValue(String value) {
        // Wraps the value in single quotes for use as a string literal, e.g. abc becomes 'abc'; a
        // null value becomes 'null'.
        return new StringBuilder("'").append(value).append("'").toString();
    }

}
