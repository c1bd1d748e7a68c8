/*
 * Supplies balance-table rows for picking in which the three available quantities (avbbaseqty,
 * avbqty, avbqty2nd) come from a per-thread in-memory snapshot instead of the database. This lets
 * successive picks on one thread see what earlier picks consumed. A snapshot keyed by each row's
 * id is installed by setDataSource or loadDBData. Each readData override queries through
 * DefaultDataReader and then overlays those three columns from the snapshot. writeBackSource
 * subtracts a bill's reserved quantities from the snapshot, and clearData drops it, so a snapshot
 * must be set on the current thread before any readData call.
 */
package kd.mpscmm.msbd.reserve.business.datasource;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.StdInvResult;
import kd.mpscmm.msbd.reserve.common.util.RowUtils;

import org.apache.commons.collections4.map.HashedMap;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 *     使用内存中的可用数进行拣货（余额表数据源）
 *     通过{@link #setDataSource(DataSet)} 设置内存数据源
 * </p>
 * <p>
 *     内存数据源按线程保存，使用前必须确认内存数据源是否设置，或是否需要进行设置。
 * </p>
 * <p>
 *     通过 {@link #writeBackSource(BillReserveResult)}  来回写内存数据源。
 * </p>
 */
public class MemoryDataReader implements DataReader {

    private static final Log logger = LogFactory.getLog(MemoryDataReader.class);
    /**
     * 内存数据源
     * 键：id，值：Map<String, Object>
     */
    private static ThreadLocal<Map<Object, Map<String, Object>>> originalDataSource  = new ThreadLocal<>();
    private static ThreadLocal<RowMeta> originalDataRowMata  = new ThreadLocal<>();

    /**
     * Used twice in loadDBData: as the filter field on the data source configuration and as the
     * name of its reference to the balance entity.
     */
    private static final String F_DATA_SOURCE = "data_source";
    /**
     * Snapshot key column; loadDBData forces it into the selected columns so every row can be
     * keyed.
     */
    private static final String F_ID = "id";

    @Override
    public DataSet readData(DynamicObject sourceConf, QFilter filter) {
        // The database supplies every column; only the available quantities are replaced from the
        // snapshot afterwards.
        DefaultDataReader defaultDataReader = new DefaultDataReader();
        DataSet dataSet = defaultDataReader.readData(sourceConf,filter);
        DataSet data = getDataSetInMemory(dataSet);
        return data;
    }

    /**
     * 回写共享内存的函数实现
     * @param billResult 预占单据响应对象
     */
    public static void writeBackSource(BillReserveResult billResult){
        // Snapshot of the current thread; the rows are changed in place, so later reads on this
        // thread see the reduced amounts.
        Map<Object,Map<String,Object>> data = originalDataSource.get();
        List<EntryReserveResult> entryResult = billResult.getEntryResultList();
        // Each snapshot row is compared with every StdInvResult of every entry, and each hit is
        // subtracted, so two results for one balance row both count: avbbaseqty 10 with results of
        // 3 and 2 ends at 5.
        data.forEach((balanceId,rowValue)->{
            for (EntryReserveResult entryReserveResult : entryResult) {
                List<StdInvResult> stdInv = entryReserveResult.getStdInvResultList();
                for (StdInvResult invResult : stdInv) {
                    Object  balanceIdTmp = invResult.getInvInfo().get("entryid");
                    // Matching uses equals, so the snapshot id and the "entryid" value must be the
                    // same boxed type to match.
                    if (balanceId.equals(balanceIdTmp)){
                        BigDecimal baseQty = (BigDecimal) rowValue.get("avbbaseqty");
                        rowValue.put("avbbaseqty",baseQty.subtract(invResult.getBaseQty()));
                        BigDecimal qty = (BigDecimal) rowValue.get("avbqty");
                        rowValue.put("avbqty",qty.subtract(invResult.getQty()));
                        BigDecimal qty2nd = (BigDecimal) rowValue.get("avbqty2nd");
                        rowValue.put("avbqty2nd",qty2nd.subtract(invResult.getQty2nd()));
                    }
                }
            }
        });
    }

    /**
     * 根据查询DB的数据查询内存中的值
     * @param dataInDB db 中数据
     * @return 共享内存中值
     */
    private static DataSet getDataSetInMemory(DataSet dataInDB) {
        List<Object[]> dataInMem = new ArrayList<>(16);
        Map<Object, Map<String, Object>> originalData = originalDataSource.get();
        while (dataInDB.hasNext()) {
            Row row = dataInDB.next();
            // A database row whose id is not in the snapshot yields null here, and copyRowValue
            // then fails with NullPointerException once it reaches an available-quantity column.
            Object balanceId = row.get("id");
            Map<String, Object> rowValue = originalData.get(balanceId);
            dataInMem.add(copyRowValue(dataInDB.getRowMeta(), rowValue, row));
        }
        // The new DataSet reuses the database row metadata, so columns keep their order and types;
        // the database DataSet is fully consumed by the loop above.
        Algo algo = Algo.create("MemoryDataReader.writeBackSource");
        DataSet dataSetInMem = algo.createDataSet(dataInMem.iterator(), dataInDB.getRowMeta());
        return dataSetInMem;
    }

    /**
     *  拷贝库存内的可用数,其余字段均从DB查询
     * @param rowMeta 元数据
     * @param originalRow 内存中行数据
     * @param row DB中的行数据
     * @return 填充好可用数的数据
     */
    private static Object[] copyRowValue(RowMeta rowMeta, Map<String, Object> originalRow, Row row) {
        String[] fields = rowMeta.getFieldNames();
        Object[] newFields = new Object[fields.length];
        // Every column starts from the database value; only the three available quantities are
        // overwritten, e.g. a database avbqty of 8 becomes 5 if write-back left 5 in the snapshot.
        for (int i = 0; i < fields.length; i++) {
            String field = fields[i];
            newFields[i] = row.get(field);
            if (field.equals("avbbaseqty")) {
                newFields[i] = originalRow.get("avbbaseqty");
            } else if (field.equals("avbqty")) {
                newFields[i] = originalRow.get("avbqty");
            } else if (field.equals("avbqty2nd")) {
                newFields[i] = originalRow.get("avbqty2nd");
            }
        }
        return newFields;
    }


    /**
     * 设置内存数据源。
     * @param dataSet 需要设置的数据源数据，不可为空
     */
    public static void setDataSource(DataSet dataSet) {
        // A null DataSet is rejected before any existing snapshot is replaced.
        if (dataSet==null) {
            throw new KDBizException(ResManager.loadKDString("设置内存数据源是，DataSet不能为空。", "MemoryDataReader_1", "mpscmm-mscommon-reserve", new Object[0]));
        }
        // Replaces any snapshot already held by this thread.
        originalDataSource.set(RowUtils.convertToMap(dataSet));
        originalDataRowMata.set(dataSet.getRowMeta());
    }

    /**
     *  手动尝试从DB中读取源数据给内存使用
     * @param filter 不可为空，否则报错
     */
    public static void loadDBData(QFilter filter) {
        // 查询数据源配置
        QFilter dataSourceConfig = new QFilter(F_DATA_SOURCE, "=", "im_inv_realbalance");
        // The configuration is looked up by the real-time balance data source and read from cache;
        // none found raises a business exception.
        DynamicObject sourceConf = BusinessDataServiceHelper.loadSingleFromCache("msmod_data_source", dataSourceConfig.toArray());
        if (sourceConf==null) {
            throw new KDBizException(ResManager.loadKDString("未找到合适数据源配置。", "MemoryDataReader_0", "mpscmm-mscommon-reserve", new Object[0]));
        }
        // 业务单据字段映射,
        ColsMap colMap = ColsMap.getColsMap(sourceConf);
        // Copying keeps the added id column out of the ColsMap's own map.
        Map<String, String> cols = new HashedMap<>(colMap.getBillColMap());
        if (!cols.containsKey(F_ID)) cols.put(F_ID, F_ID);
        DynamicObject dataSource = sourceConf.getDynamicObject(F_DATA_SOURCE);
        String actualBalEntity = dataSource.getPkValue().toString();
        // Only the map values are joined, so columns come back under their balance-entity names,
        // not the bill field names.
        String selectCols = StringUtils.join(cols.values(),',');
        logger.info("Query Cols: "+selectCols);

        // Query with no ordering; the filter must not be null since toArray is called on it.
        DataSet dataSet = QueryServiceHelper.queryDataSet(DefaultDataReader.class.getName(), actualBalEntity, selectCols, filter.toArray(), null);

        // Available quantities are stock minus locked stock, e.g. baseqty 10 and lockbaseqty 4
        // give avbbaseqty 6; the two constant columns record the source type and balance entity.
        dataSet = dataSet.addField("'1'", "source_type")
                .addField("'" + actualBalEntity + "'", "source_bal_obj")
                .addField("baseqty - lockbaseqty", "avbbaseqty")
                .addField("qty - lockqty", "avbqty")
                .addField("qty2nd - lockqty2nd", "avbqty2nd");

        originalDataSource.set(RowUtils.convertToMap(dataSet));
        originalDataRowMata.set(dataSet.getRowMeta());
    }

    /**
     * True once either loader has run on this thread and until clearData.
     */
    public static boolean isUseLocalData(){
        return originalDataSource.get()==null?false:true;
    }

    /**
     * Only the snapshot map is removed, which makes isUseLocalData return false.
     */
    public static void clearData(){
        originalDataSource.remove();
    }

    private String colAsCol(Map<String,String> cols) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        Iterator<Map.Entry<String,String>> iterator = cols.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String,String> entry = iterator.next();
            if (i++ > 0) sb.append(',');
            sb.append(entry.getValue())
                    .append(' ')
                    .append(entry.getKey());
        }
        return sb.toString();
    }


    /**
     * 后续的拣货直接从内存中获取，防止出现拣货前后的数据不一致
     * @param supBillFormId 单据ID
     * @param filter QFilter
     * @param colsMap 字段映射
     * @param ispredict 是否预测
     * @return 数据源
     */
    @Override
    public DataSet readData(String supBillFormId, QFilter filter, ColsMap colsMap, boolean ispredict) {
        // Same read-then-overlay path as the configuration-based overload, so the later picks use
        // snapshot quantities rather than fresh database ones.
        DefaultDataReader defaultDataReader = new DefaultDataReader();
        DataSet dataSet = defaultDataReader.readData(supBillFormId,filter,colsMap,ispredict);
        DataSet data = getDataSetInMemory(dataSet);
        return data;
    }

    @Override
    public DataSet readData(ReserveContext context, String supBillFormId, QFilter filter, ColsMap colsMap) {
        // Context-aware variant of the same read-then-overlay path.
        DefaultDataReader defaultDataReader = new DefaultDataReader();
        DataSet dataSet = defaultDataReader.readData(context,supBillFormId,filter,colsMap);
        DataSet data = getDataSetInMemory(dataSet);
        return data;
    }

}
