/*
 * Releases reserve records inside the operation transaction. First it prepares the base, quantity
 * and prefixed aggregate field keys. Then beginOperationTransaction reloads the selected records
 * by primary key from msmod_reserve_record. It turns each record's balance object into its number
 * and its reserve scheme into a primary key. It marks the current thread with the remove operation
 * name and type, and passes the list to ReleaseHelper.removeReserveByReserveRecord.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReleaseHelper;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;

/**
 * @Description 解除预留
 */
public class ReserveRemoveOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(ReserveRemoveOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        e.getFieldKeys().add("base_qty");
        e.getFieldKeys().add("qty");
        e.getFieldKeys().add("qty2nd");
        e.getFieldKeys().add("bal_id");
        e.getFieldKeys().add("bal_obj");
        e.getFieldKeys().add("bal_id");
        e.getFieldKeys().add("reserve_scheme");
        e.getFieldKeys().add("ispredict");
        e.getFieldKeys().add("aggregateid");

        // Each aggregate field is requested with an s_ prefix; for example, a field named x is
        // loaded as s_x.
        List<String> aggregateField = ReserveAggregateHelper.getAggregateField();
        for (String field : aggregateField) {
            e.getFieldKeys().add("s_" + field);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataList = e.getDataEntities();
        logger.info("解除预留，本次解除的记录数量为：" + dataList.length);

        List<Object> ids = new ArrayList<>(dataList.length);
        for (DynamicObject data : dataList) {
            ids.add(data.getPkValue());
        }

        // The records are reloaded with a fixed field list rather than used as passed in. If none
        // of the ids match a record, the method returns and nothing is released.
        QFilter qFilter = new QFilter("id", "in", ids);
        DynamicObject[] col = BusinessDataServiceHelper.load(
                "msmod_reserve_record",
                "id,base_qty,qty,qty2nd,expiredate,ispredict,bal_obj,reserve_scheme,bal_id,aggregateid,bill_obj,bill_id,bill_no,billentry_id,billentry_seq",
                qFilter.toArray());
        if (col == null || col.length < 1) {
            return;
        }

        List<DynamicObject> recordList = new ArrayList<>(dataList.length);
        for (DynamicObject reserveRecord : col) {
            // 余额对象与预留方案改存编码和主键
            reserveRecord.set("bal_obj", reserveRecord.getDynamicObject("bal_obj").getString("number"));
            if (reserveRecord.getDynamicObject("reserve_scheme") != null) {
                reserveRecord.set("reserve_scheme", reserveRecord.getDynamicObject("reserve_scheme").getPkValue());
            }
            recordList.add(reserveRecord);
        }
        // Both values go into the thread-scoped cache just before the release call, so code
        // running on this thread during removeReserveByReserveRecord can read them.
        ThreadCache.put("ReserveOpName", "remove");
        ThreadCache.put("ReserveOpType", "remove");
        ReleaseHelper.removeReserveByReserveRecord(recordList);
    }
}
