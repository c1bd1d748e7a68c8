/*
 * Web API entry point that runs automatic reservation for a list of bills. The request's data map
 * supplies formid and billids, which are checked before any bills are loaded. The bills are loaded
 * from cache using the form's entity type. reserveBills reserves each bill in turn and returns the
 * collected results as a JSON string in the success response.
 */
package kd.mpscmm.mscommon.mservice.common.webapi;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

/**
 * @desc: 调用接口，暴露出去自动预留的方法。
 */
public class AutoReserveApiService extends AbstractBillWebApiPlugin {

    /**
     * Fails with a message when formid is blank, billids is missing or empty, or none of the ids
     * match an existing bill.
     */
    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        super.doCustomService(params);

        LinkedHashMap<String, Object> data = (LinkedHashMap) params.get("data");
        String formId = (String) data.get("formid");
        List<Object> billIdList = (List<Object>) data.get("billids");
        // Each id is turned into a Long through its string form, so [100048, "200"] becomes
        // {100048L, 200L}. This happens before the formid check, so a non-numeric id throws before
        // any validation message is returned.
        Long[] billIds = billIdList == null ? null : billIdList.stream().map(id -> Long.valueOf(id.toString())).toArray(Long[]::new);
        if (StringUtils.isBlank(formId)) {
            return ApiResult.fail(ResManager.loadKDString("单据标识参数formid不能为空。", "AutoReserveApiService_0"
                    , "mpscmm-mscommon-reserve"));
        }
        if (billIds == null || billIds.length == 0) {
            return ApiResult.fail(ResManager.loadKDString("单据标识参数billIds不能为空。", "AutoReserveApiService_1"
                    , "mpscmm-mscommon-reserve"));
        }
        // Ids that match no bill are left out of the map, so only the bills found are reserved.
        Map<Object, DynamicObject> bills = BusinessDataServiceHelper.loadFromCache(billIds, MetadataServiceHelper.getDataEntityType(formId));
        if (bills.isEmpty()) {
            return ApiResult.fail(ResManager.loadKDString("需要预留的单据系统中不存在。", "AutoReserveApiService_2"
                    , "mpscmm-mscommon-reserve"));
        }
        String result = reserveBills(bills.values());
        return ApiResult.success(result);
    }

    /**
     * 批量预留
     */
    private String reserveBills(Collection<DynamicObject> bills) {
        // The trace span wraps the whole batch and is closed even if a reservation throws.
        try (TraceSpan batchSpan = Tracer.create("AutoReserveApiService", "reserveBills")) {
            // Puts ReserveOpName "Extension" into the thread cache before any reservation runs,
            // for the calls made on this thread.
            ThreadCache.put("ReserveOpName", "Extension");
            List<BillReserveResult> resultList = new ArrayList<>(bills.size());
            //需要预留的业务单据
            bills.forEach(originalRequestBill -> resultList.add(ReserveService.reserveByBill(originalRequestBill)));
            return JSON.toJSONString(resultList);
        }
    }
}
