/*
 * Web API entry point that removes the reserve records of the given bills. After checking formid
 * and billids it queries msmod_reserve_record for records whose bill_obj is the form and whose
 * bill_id is among the ids. It collects their ids and runs the "remove" operation on them. The
 * operation's outcome becomes the API result, and on failure the error and validation messages are
 * added by getErroInfo.
 */
package kd.mpscmm.mscommon.mservice.common.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

/**
 * @desc: 解除预留，删除指定单据对应的预留记录
 */
public class RemoveReserveApiService extends AbstractBillWebApiPlugin {

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        super.doCustomService(params);

        LinkedHashMap<String, Object> data = (LinkedHashMap) params.get("data");
        String formId = (String) data.get("formid");
        List<Object> billIds = (List<Object>) data.get("billids");
        if (StringUtils.isBlank(formId)) {
            return ApiResult.fail(ResManager.loadKDString("单据标识参数formid不能为空。", "AutoReserveApiService_0"
                    , "mpscmm-mscommon-reserve"));
        }
        if (billIds == null || billIds.size() == 0) {
            return ApiResult.fail(ResManager.loadKDString("单据标识参数billIds不能为空。", "AutoReserveApiService_1"
                    , "mpscmm-mscommon-reserve"));
        }
        // Unlike the other checks, this call returns the operation's outcome directly as the API
        // result.
        return releaseReserve(formId, billIds);
    }

    /**
     * 解除预留
     */
    private ApiResult releaseReserve(String formId, List<Object> billIds) {
        try (TraceSpan batchSpan = Tracer.create("ReleaseReserveApiService", "releaseReserve")) {
            QFilter f;
            f = new QFilter("bill_obj", "=", formId);
            // 查询需要解除预留的预留记录
            f = f.and(new QFilter("bill_id", "in", billIds));
            DataSet reserveRecords = QueryServiceHelper.queryDataSet(this.getClass() + ":releaseReserve"
                    , "msmod_reserve_record", "id", f.toArray(), null);
            List<Object> reserveIds = new ArrayList<>(16);
            while (reserveRecords.hasNext()) {
                reserveIds.add(reserveRecords.next().get("id"));
            }
            // Closes the DataSet once all ids have been read, before the remove operation starts.
            reserveRecords.close();
            // The "remove" operation runs through the platform's operation service, so the
            // entity's configured operation rules take part; its OperationResult decides success
            // or failure.
            OperationResult executeOperate = OperationServiceHelper.executeOperate("remove", "msmod_reserve_record",
                    reserveIds.toArray(new Object[reserveIds.size()]), OperateOption.create());
            if (executeOperate.isSuccess()) {
                return ApiResult.success(ResManager.loadKDString("预留记录解除成功。"
                        , "ReserveRecordFormPlugin_0", "mpscmm-mscommon-reserve"));
            } else {
                // The failure text is the operation's message followed directly by every detail
                // message, with no separator.
                return ApiResult.fail(executeOperate.getMessage() + getErroInfo(executeOperate));
            }
        }
    }

    /**
     * Appends the validation/error messages first and then the error messages, with no separators
     * between them.
     */
    private String getErroInfo(OperationResult result) {
        StringBuilder sb = new StringBuilder();
        result.getAllErrorOrValidateInfo().forEach(info -> sb.append(info.getMessage()));
        result.getAllErrorInfo().forEach(info -> sb.append(info.getMessage()));

        return sb.toString();
    }
}
