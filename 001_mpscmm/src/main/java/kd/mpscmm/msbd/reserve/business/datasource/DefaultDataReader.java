/*
 * Reads reservable supply rows as a DataSet and adds the fields that reservation needs. Each of
 * the three readData entry points turns a column map into a select list of "path AS alias" and
 * queries through QueryServiceHelper. One entry point is driven by a source configuration. One is
 * driven by a supply form id, with an order-based prediction mode. One reads pre-aggregated rows
 * from msmod_reserveaggre. Each then appends source_type '1', source_bal_obj and the available
 * quantities avbbaseqty, avbqty and avbqty2nd. The available quantities are the on-hand amount
 * minus the reserved or locked amount, and for the last two readers also minus the special
 * reservation. The class keeps no instance state, only static constants.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.helper.ColsMapHelper;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * 默认的数据读取
 *
 */
public class DefaultDataReader implements DataReader {

    private static final Log logger = LogFactory.getLog(DefaultDataReader.class);

    /** 预留影响量字段默认值处理 */
    private static String[] reserveQtyFields = new String[] { //
            "case when reserve_base_qty is null then 0 else reserve_base_qty end as reserve_base_qty", //
            "case when reserve_qty is null then 0 else reserve_qty end as reserve_qty", //
            "case when reserve_qty2nd is null then 0 else reserve_qty2nd end as reserve_qty2nd"};//

    /** 数据源 */
    private static final String F_DATA_SOURCE = "data_source";

    /** 单据主键 */
    private static final String F_ID = "id";

    /** 单据分录ID */
    private static final String F_ENTRY_ID = "entryid";

    /**
     * Queries the entity referenced by the configuration's data_source with the bill column map's
     * paths, then renames them to their aliases. The added expressions name the aliases baseqty,
     * reserve_base_qty, qty, reserve_qty, qty2nd and reserve_qty2nd, so the bill column map must
     * supply all of them.
     */
    @Override
    public DataSet readData(DynamicObject sourceConf, QFilter filter) {
        ColsMap colMap = ColsMap.getColsMap(sourceConf);
        // 查询字段
        Map<String, String> cols = new HashMap<>(colMap.getBillColMap());
        // The map was copied on the line above, so adding id here does not write into the map held
        // by the ColsMap. It guarantees that the query always returns the bill id.
        if (!cols.containsKey("id")) {
            cols.put("id", "id");
        }

        // sourceConf.data_source 取到的是预留供应的实体标识
        final DynamicObject dataSource = sourceConf.getDynamicObject(F_DATA_SOURCE);
        // 真实的余额实体标识
        final String actualBalEntity = dataSource.getPkValue().toString();
        // These are raw field paths without aliases. The select on the following query result
        // applies the aliases.
        String selectCols = StringUtils.join(cols.values(), ',');
        logger.info("Query Cols: " + selectCols);

        // The form queried is the data_source primary key, the same string that is stamped into
        // source_bal_obj below.
        DataSet data = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                dataSource.getPkValue().toString(), selectCols, filter.toArray(), null);
        // For example, {materiel -> "billentry.material", id -> "id"} becomes "billentry.material
        // AS materiel,id AS id".
        data = data.select(colAsCol(cols));

        // 预留类型
        data = data.addField("'1'", "source_type") //
                   .addField("'" + actualBalEntity + "'", "source_bal_obj")//
                   .addField("baseqty - reserve_base_qty", "avbbaseqty")//
                   .addField("qty - reserve_qty", "avbqty") //
                   .addField("qty2nd - reserve_qty2nd", "avbqty2nd");
        return data;
    }

    /**
     * Builds a comma-separated "value AS key" list, where the map value is the query path and the
     * key is the alias. The map must contain materiel, because its path is split unconditionally
     * and a missing key fails there.
     */
    private String colAsCol(Map<String, String> cols) {
        // 处理别名
        List<String> colList = new ArrayList<>(cols.size());
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // A path with a dot, such as "billentry.material", splits into two parts and marks the
        // material as entry-level. A path without a dot splits into one part and marks it as
        // header-level.
        String[] materiel = cols.get("materiel").split("\\.");

        if (materiel.length > 1) {
        }
        Set<Map.Entry<String, String>> entrySet = cols.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String value = entry.getValue();
            String key = entry.getKey();
            // 统一处理别名，value 是查询字段，key 是别名
            if (materiel.length == 1) {
                // When the material is at header level, the billentry alias is left out of the
                // select.
                if ("billentry".equals(key)) {
                    continue;
                }
            }
            // Any mapped alias whose path is blank stops the read with a business exception that
            // names that alias.
            if (StringUtils.isBlank(value)) {
                throw new KDBizException(String.format(
              ResManager.loadKDString("请检查预留供应对象的预留映射配置（预留供应模型）：%1$s没有配置。",
              "DefaultDataReader_0", "mpscmm-mscommon-reserve", new Object[0]),
                  key));
            }
            if (colList.contains(key)) {
                continue;
            }
            // Puts a comma before every emitted column except the first.
            if (i++ > 0) {
                sb.append(',');
            }
            sb.append(value).append(" AS ").append(key);
            colList.add(key);
        }
        return sb.toString();
    }

    /**
     * Reads rows of the supply form supBillFormId through its balance column map. It derives
     * entryid and seq, zero-fills missing quantity columns and optionally replaces reserve
     * quantities with sums taken from reserve records. It also subtracts the special reservation,
     * keeps only rows with positive available base quantity, and attaches an aggregate id.
     */
    @Override
    public DataSet readData(String supBillFormId, QFilter filter, ColsMap colsMap,
            boolean isPredict) {
        // Works on a copy, so the entryid and id entries put below stay local to this call.
        Map<String, String> balColMap = new HashedMap(colsMap.getBalColMap());
        if (!balColMap.containsKey("id")) {
            balColMap.put("id", "id");
        }

        String billEntry = balColMap.get("billentry");
        String materiel = balColMap.get("materiel");
        // Without a materiel mapping the method returns null instead of a DataSet, so callers must
        // handle null.
        if (materiel == null) {
            return null;
        }
        String[] materielArray = materiel.split("\\.");
        // 如果存在分录，则取分录ID，否则分录ID取单据ID
        if (materielArray.length > 1) {
            // With billentry "billentry" and materiel "billentry.material", entryid becomes
            // "billentry.id". For a header-level material, entryid falls back to the bill id.
            balColMap.put("entryid", billEntry + ".id");
        } else {
            balColMap.put("entryid", "id");
        }
        //组装cols
        String selectCols = colAsCol(balColMap);
        //额外补充 分录序号字段
        if (isPredict) {
            // 按订单推荐，补充源单分录序号seq字段
            if (balColMap.get("billentry") != null && materielArray.length > 1) {

                // For example, "...,billentry.seq as seq". The other two branches add "null as
                // seq", so the seq column exists in every case.
                selectCols = StringUtils.join(
                        new String[] { selectCols, ",", balColMap.get("billentry"), ".seq as seq" });
            } else {
                // 没有分录，seq取空值
                selectCols = StringUtils.join(new String[] { selectCols, ",null as seq" });
            }
        } else {
            // 非订单推荐，源单不需要补充分录序号seq
            selectCols = StringUtils.join(new String[] { selectCols, ",null as seq" });
        }

        logger.info("Query Cols: " + selectCols);
        DataSet data =
                QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), supBillFormId,
                        selectCols, filter.toArray(), null);
        // 缺少数量字段时补零值字段
        if (!balColMap.containsKey("qty2nd")) {
            // Builds the zero column from baseqty instead of from a literal.
            data = data.addField("baseqty - baseqty", "qty2nd");
        } else if (!balColMap.containsKey("qty")) {
            data = data.addField("baseqty - baseqty", "qty");
        }
        // In prediction mode, the reserve quantities come from summed reserve records per entry
        // rather than from the mapped columns.
        if (isPredict) {
            data = getPredictReserveData(data);
        }
        DataSet spReserveDataSet = null;
        // 计算特殊预留量
        if (!isPredict && ReserveCommonHelper.getScmParam("INV0007")) {
            spReserveDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                    "msmod_reserve_bal_sp", "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd", null, null);
            spReserveDataSet = spReserveDataSet.groupBy(new String[] { "invid" })
                    .sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
            // 存在特殊预留量时关联合并，否则取0
            if (spReserveDataSet.hasNext()) {
                // The field list is captured before the join, so the select keeps the original
                // columns plus the grouped sp columns, joined on id = invid.
                String[] fieldArray = data.getRowMeta().getFieldNames();
                data = data.leftJoin(spReserveDataSet).on("id", "invid")
                        .select(fieldArray, spReserveDataSet.getRowMeta().getFieldNames())
                        .finish();

                // 处理null值
                int arrLength = fieldArray.length;
                // Rows without a matching invid get null sums from the left join. These case
                // expressions turn them into 0, so the subtraction below stays numeric.
                String[] newFieldArray = new String[arrLength + 3];
                System.arraycopy(fieldArray, 0, newFieldArray, 0, arrLength);// 复制到新数组
                newFieldArray[arrLength] = "case when spbaseqty is Null then 0 else spbaseqty end as spbaseqty";
                newFieldArray[arrLength + 1] = "case when spqty is Null then 0 else spqty end as spqty";
                newFieldArray[arrLength + 2] = "case when spqty2nd is Null then 0 else spqty2nd end as spqty2nd";
                data = data.select(newFieldArray);
            } else {
                // The zero columns keep spbaseqty, spqty and spqty2nd present for the avb
                // expressions in every branch.
                data = data.addField("0", "spbaseqty").addField("0", "spqty").addField("0", "spqty2nd");
            }
        } else {
            data = data.addField("0", "spbaseqty").addField("0", "spqty").addField("0", "spqty2nd");
        }

        // 判断bal_obj是否存在辅助单位和辅助数量字段,如果存在，将avbqty还原成字段，否则0 增加avbbaseqty,avbqty,avbqty2nd
        String[] rowFieldNames = data.getRowMeta().getFieldNames();
        // Detects whether the query returned unit and unit2nd columns, which decide whether avbqty
        // and avbqty2nd are computed or set to 0.
        boolean hasUnit = false, hasUnit2nd = false;
        for (String fieldName : rowFieldNames) {
            if ("unit".equals(fieldName)) {
                hasUnit = true;
            }
            if ("unit2nd".equals(fieldName)) {
                hasUnit2nd = true;
            }
        }
        // 预留类型
        data = data.addField("'1'", "source_type")//
                .addField("'" + supBillFormId + "'", "source_bal_obj")//
                .addField("baseqty - reserve_base_qty - spbaseqty", "avbbaseqty");

        // avbqty is computed only if a unit column exists and qty is mapped. For example, qty 10,
        // reserve_qty 3 and spqty 2 give 5.
        if (hasUnit && balColMap.get("qty") != null) {
            data = data.addField("qty - reserve_qty - spqty", "avbqty");
        } else {
            data = data.addField("0", "avbqty");
        }
        if (hasUnit2nd && balColMap.get("qty2nd") != null) {
            data = data.addField("qty2nd - reserve_qty2nd - spqty2nd", "avbqty2nd");
        } else {
            data = data.addField("0", "avbqty2nd");
        }
        
        // Drops rows with nothing left to reserve. For example, baseqty 10, reserve_base_qty 6 and
        // spbaseqty 4 give 0, and the row is removed.
        data = data.filter("avbbaseqty >0");
        data = data.distinct();// 去重
        DataSet spReserveDataSet1 = null;
        Map<String, Object> aggCfg =ReserveAggregateHelper.getAggregateConfig();
        // Outside prediction mode, when aggregation is enabled, each row is left-joined to this
        // form's msmod_reserveaggre rows, matched on every configured aggregate field, in order to
        // pick up aggid. Rows that find no match keep a null aggid.
        if (!isPredict && (Boolean)aggCfg.get("isAggregate")) {
        	List<String> aggregateField = (List<String>) aggCfg.get("aggregateField");
    		Map<String, String> aggBalMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
            StringBuilder sb = new StringBuilder();
            for(String field : aggregateField) {
            	// Produces "<path> as <field>," for each aggregate field, followed by "id as
            	// aggid". The paths come from the aggregate model's balance column map.
            	sb.append(aggBalMap.get(field)).append( " as ").append(field).append(',');
            }
            sb.append("id as aggid");
            final QFilter qFilter = new QFilter("barobj", "=", supBillFormId);
            spReserveDataSet1 = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserveaggre", sb.toString(), qFilter.toArray(), null);
            JoinDataSet joinDataSet = data.leftJoin(spReserveDataSet1);
            for(String field : aggregateField) {
            	// Each on call adds one more key pair, so a match requires all the aggregate
            	// fields to be equal.
            	joinDataSet.on(field, field);
            }
            data = joinDataSet.select(data.getRowMeta().getFieldNames(),  new String[] {"aggid"}).finish();
            
    	}else{
    		// Outside aggregation, aggid is 0, so the column exists in every result.
    		data = data.addField("0", "aggid");
    	}
        
        return data;
    }

    /**
     * 按订单预留时，根据预测源单分录的预留影响量 <br>
     * @param data
     * @return
     */
    private DataSet getPredictReserveData(DataSet data) {
        // Replaces the reserve_* columns with sums from msmod_reserve_record keyed by entryid. If
        // there are no entry ids, it only appends zero reserve columns.
        Set<Object> entryIds = getEntryIds(data);
        if (entryIds.isEmpty()) {
            data = data.addField("0", "reserve_base_qty")//
                       .addField("0", "reserve_qty")//
                       .addField("0", "reserve_qty2nd");
            return data;
        }
        int iLength = 0;
        String[] dataFieldNames = data.getRowMeta().getFieldNames();

        // Counts the existing reserve columns so that fieldNames can be sized to the remaining
        // fields. Those columns would otherwise clash with the summed ones joined in below.
        for (int i = 0; i < dataFieldNames.length; i++) {
            if ("reserve_base_qty".equals(dataFieldNames[i]) || "reserve_qty".equals(dataFieldNames[i])
                    || "reserve_qty2nd".equals(dataFieldNames[i])) {
                iLength++;
            }
        }
        String[] fieldNames = new String[dataFieldNames.length - iLength];
        int j = 0;
        for (int i = 0; i < dataFieldNames.length; i++) {
            if (!"reserve_base_qty".equals(dataFieldNames[i]) && !"reserve_qty".equals(dataFieldNames[i]) // 
                    && !"reserve_qty2nd".equals(dataFieldNames[i])) {
                fieldNames[j] = dataFieldNames[i];
                j++;
            }
        }

        // Reads only the reserve records whose bal_entryid is one of the collected entry ids.
        DataSet reserveRecords = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                "msmod_reserve_record",
                "bal_entryid,base_qty as reserve_base_qty ,qty as reserve_qty,qty2nd as reserve_qty2nd",
                new QFilter("bal_entryid", "in", entryIds).toArray(), null);
        // With no records, bal_entryid and the three reserve quantities are all appended as 0.
        if (reserveRecords.isEmpty()) {
            data = data.addField("0", "bal_entryid");
            data = data.addField("0", "reserve_base_qty");
            data = data.addField("0", "reserve_qty");
            data = data.addField("0", "reserve_qty2nd");
        } else {
            // Collapses the records to one row per entry. For example, records of 2 and 3 for the
            // same entry sum to 5.
            reserveRecords = reserveRecords.groupBy(new String[] { "bal_entryid" })//
                                           .sum("reserve_base_qty")//
                                           .sum("reserve_qty")//
                                           .sum("reserve_qty2nd")//
                                           .finish();
            // Left join on entryid = bal_entryid. The select keeps the non-reserve fields plus
            // bal_entryid and the three sums.
            data = data.join(reserveRecords, JoinType.LEFT).on(F_ENTRY_ID, "bal_entryid")
                       .select(fieldNames, reserveRecords.getRowMeta().getFieldNames()).finish();

            // Re-selects fieldNames followed by reserveQtyFields. This drops bal_entryid and
            // replaces a null sum, which appears when an entry has no record, with 0.
            String[] selectFields =
                    new String[fieldNames.length + reserveQtyFields.length];
            System.arraycopy(fieldNames, 0, selectFields, 0, fieldNames.length);
            System.arraycopy(reserveQtyFields, 0, selectFields, fieldNames.length,
                    reserveQtyFields.length);
            data = data.select(selectFields);
        }
        return data;
    }

    /**
     * 取单据分录标识
     * 
     * @param data
     * @return
     */
    private Set<Object> getEntryIds(DataSet data) {
        Set<Object> entryIds = new HashSet<>(16);
        // Reads rows from a copy rather than from data itself, which the caller goes on to join
        // and select.
        DataSet copy = data.copy();
        while (copy.hasNext()) {
            Row row = copy.next();
            entryIds.add(row.get("entryid"));
        }
        return entryIds;
    }
    
    /**
     * Builds "path AS alias" only for aliases listed in context.getAggregateField, and records
     * each emitted alias in the caller's colList. The blank check runs before that filter, so a
     * blank path for any alias throws, even for an alias that is not aggregated.
     */
    private String colAsSelectColForAggregate(ReserveContext context, Map<String, String> cols, List<String> colList) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        Set<Map.Entry<String, String>> entrySet = cols.entrySet();
        for (Map.Entry<String, String> entry : entrySet) {
            String value = entry.getValue();
            String key = entry.getKey();
            // 只取聚合字段，value 是查询字段，key 是别名
            if (StringUtils.isBlank(value)) {
                  throw new KDBizException(String.format(
              ResManager.loadKDString("请检查预留供应对象的预留映射配置（预留供应模型）：%1$s没有配置。",
              "DefaultDataReader_0", "mpscmm-mscommon-reserve", new Object[0]),
                  key));
            }
            if (!context.getAggregateField().contains(key)) {
              continue;
            }
            if (colList.contains(key)) {
                continue;
            }
            if (i++ > 0) {
                sb.append(',');
            }
            sb.append(value).append(" AS ").append(key);
            colList.add(key);
        }
        
        return sb.toString();
    }
    
    /**
     * Reads aggregated balance rows of msmod_reserveaggre for one supply form. It selects the
     * aggregate fields, aggid, source_bal_obj, and the lock and quantity columns. The available
     * quantity is quantity minus lock quantity minus special reservation, and only rows with
     * positive available base quantity are kept. The supply form's balance map is used here only
     * to check whether qty and qty2nd are mapped.
     */
    @Override
    public DataSet readData(ReserveContext context, String supBillFormId, QFilter filter, ColsMap colsMap) {
        Map<String, String> balColMap = new HashedMap(colsMap.getBalColMap());
        List<String> colList = new ArrayList<>(balColMap.size());
        
        // The select paths come from the aggregate model's balance map, not from the supply form's
        // map.
        Map<String, String> aggBalColMap = ColsMapHelper.findBillColMaps("msmod_reserveaggre", "msmod_std_inv_field").getBalColMap();
        String aggSelectCol = colAsSelectColForAggregate(context, aggBalColMap, colList);
    	// Narrows the caller's filter to aggregate rows whose barobj is this supply form.
    	filter = filter.and("barobj", "=", supBillFormId);
    	
        DataSet dataInv = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), "msmod_reserveaggre", StringUtils.join(new String[] { aggSelectCol,
                             ",id as aggid,barobj as source_bal_obj,lockbaseqty,lockqty,lockqty2nd,baseqty,qty2nd,qty" }), filter.toArray(), null);
        
        DataSet spReserveDataSet = null;
        // 计算特殊预留量
        if (ReserveCommonHelper.getScmParam("INV0007")) {
            spReserveDataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(),
                    "msmod_reserve_bal_sp", "invid,baseqty as spbaseqty,qty as spqty,qty2nd as spqty2nd", null, null);
            spReserveDataSet = spReserveDataSet.groupBy(new String[] { "invid" })
                    .sum("spbaseqty").sum("spqty").sum("spqty2nd").finish();
            // 存在特殊预留量时关联合并，否则取0
            if (spReserveDataSet.hasNext()) {
                String[] fieldArray = dataInv.getRowMeta().getFieldNames();
                // Special reservation sums are matched on aggid here, whereas the form-based
                // reader matches them on the bill id.
                dataInv = dataInv.leftJoin(spReserveDataSet).on("aggid", "invid")
                        .select(fieldArray, spReserveDataSet.getRowMeta().getFieldNames())
                        .finish();

                // 处理null值
                int arrLength = fieldArray.length;
                String[] newFieldArray = new String[arrLength + 3];
                System.arraycopy(fieldArray, 0, newFieldArray, 0, arrLength);// 复制到新数组
                newFieldArray[arrLength] = "case when spbaseqty is Null then 0 else spbaseqty end as spbaseqty";
                newFieldArray[arrLength + 1] = "case when spqty is Null then 0 else spqty end as spqty";
                newFieldArray[arrLength + 2] = "case when spqty2nd is Null then 0 else spqty2nd end as spqty2nd";
                // The case expressions turn the null sums of unmatched rows into 0 before the
                // available quantities are derived.
                dataInv = dataInv.select(newFieldArray);
            } else {
                dataInv = dataInv.addField("0", "spbaseqty").addField("0", "spqty").addField("0", "spqty2nd");
            }
        } else {
            dataInv = dataInv.addField("0", "spbaseqty").addField("0", "spqty").addField("0", "spqty2nd");
        }

        // 判断bal_obj是否存在辅助单位和辅助数量字段,如果存在，将avbqty还原成字段，否则0 增加avbbaseqty,avbqty,avbqty2nd
        String[] rowFieldNames = dataInv.getRowMeta().getFieldNames();
        boolean hasUnit = false, hasUnit2nd = false;
        for (String fieldName : rowFieldNames) {
            if ("unit".equals(fieldName)) {
                hasUnit = true;
            }
            if ("unit2nd".equals(fieldName)) {
                hasUnit2nd = true;
            }
        }
        // For example, baseqty 10, lockbaseqty 4 and spbaseqty 1 give 5.
        dataInv = dataInv.addField("baseqty - lockbaseqty - spbaseqty", "avbbaseqty");  
        if (hasUnit && balColMap.get("qty") != null) {
            dataInv = dataInv.addField("qty - lockqty - spqty", "avbqty");
        } else {
            dataInv = dataInv.addField("0", "avbqty");
        }
        if (hasUnit2nd && balColMap.get("qty2nd") != null) {
            dataInv = dataInv.addField("qty2nd - lockqty2nd - spqty2nd", "avbqty2nd");
        } else {
            dataInv = dataInv.addField("0", "avbqty2nd");
        }
        // The positive filter and distinct work as in the form-based reader: rows with nothing
        // available are dropped and duplicate rows are merged.
        dataInv = dataInv.filter("avbbaseqty >0");
        dataInv = dataInv.distinct();// 去重
        return dataInv;
    }

}
