/*
 * Reserves standard request bills one at a time. An unsaved bill is first saved after any stored
 * bill with the same bill number or bill id is deleted. The stored copy is then reloaded, its
 * already reserved quantities are subtracted, and ReserveHelper computes the reservation. Bills
 * not flagged auto_reserve are deleted again afterwards.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

@Deprecated
public class CustomReserveService {

    private static final Log logger = LogFactory.getLog(CustomReserveService.class);

    /**
     * Results follow the collection's iteration order. Each bill gets its own trace span nested in
     * the batch span. An exception from one bill ends the whole batch.
     */
    public static List<BillReserveResult> reserveBills(Collection<DynamicObject> requestBills){
        logger.info("调用reserveBills: " + requestBills.size());
        try (final TraceSpan batch = Tracer.create("ReserveHelper", "reserveBills")) {
            List<BillReserveResult> result = new ArrayList<>(requestBills.size());
            for (DynamicObject bill : requestBills) {
                try (final TraceSpan span = Tracer.create("ReserveHelper", "reserveBills")) {
                    result.add(reserve(bill));
                }
            }
            return result;
        }
    }

    public static BillReserveResult reserve(DynamicObject stdRequestBill){
        QFilter billNoFilter = new QFilter("bill_no", "=", stdRequestBill.get("bill_no"));
        QFilter billIdFilter = new QFilter("bill_id", "=", stdRequestBill.get("bill_id"));
        // A null or zero primary key marks the bill as unsaved. A non-null key is cast to long, so
        // it must be a Long.
        if (stdRequestBill.getPkValue() == null || (long)stdRequestBill.getPkValue() == 0L) {
            // 未保存的标准需求单：先删除同单号或同单据ID的旧单，再保存
            DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("key", "ReserveService.reserve");
            SaveServiceHelper.save(new DynamicObject[]{stdRequestBill});
        }

        // Loaded by bill number or bill id, so the reservation works on the stored copy, not the
        // caller's object.
        DynamicObject savedBIll = BusinessDataServiceHelper.loadSingleFromCache("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
        if (savedBIll == null) {
            throw new KDBizException(ResManager.loadKDString("加载标准需求单失败。", "CustomReserveService_0", "mpscmm-mscommon-reserve"));
        }
        // Must run before reserveBill so that quantities reserved earlier are taken off first.
        ReserveService.subtractReserved(savedBIll);
        BillReserveResult result = ReserveHelper.reserveBill(savedBIll);

        // The flag is read from the caller's bill, not the reloaded copy.
        if (!stdRequestBill.getBoolean("auto_reserve")) {
            DeleteServiceHelper.delete("msmod_std_request_bill", billNoFilter.or(billIdFilter).toArray());
        }
        return result;
    }
}
