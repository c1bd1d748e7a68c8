/*
 * Web API entry point that releases reserved quantities for chosen bills under the enabled release
 * rule of their form. doCustomService checks formid and billids and sets the ReserveOpName and
 * ReserveOpType thread-cache entries. It then calls releaseReserve. releaseReserve finds the rule,
 * reads its entry rows (release type and priority) and keeps only the bills that pass the rule's
 * filter. RecordReleaseModle matches reserve records for those bills, and ReserveRecordHandler
 * releases the matched quantities.
 */
package kd.mpscmm.mscommon.mservice.common.webapi;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.record.RecordReleaseModle;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * @desc: 自定义预留释放API服务，请求参数例如：
 * {
 *      "formid":"msmod_scheduleplanmo", 预留单据标识
 *      "billids":[100048] 需要预留释放的单据ID
 * }
 */
public class ReleaseReserveApiService extends AbstractBillWebApiPlugin {
    private static final Log logger = LogFactory.getLog(ReleaseReserveApiService.class);

    @Override
    public ApiResult doCustomService(Map<String, Object> params) {
        // Blank formid or missing or empty billids return a failure; the ids are passed on as
        // given, without conversion.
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

        // Both thread-cache entries are set before releaseReserve, so every call inside the
        // release runs on a thread that already holds them.
        ThreadCache.put("ReserveOpName", "Extension");
        ThreadCache.put("ReserveOpType", "release2");
        releaseReserve(formId, billIds);
        // Success is returned whenever releaseReserve returns normally, including when no enabled
        // release rule exists for the form.
        return ApiResult.success(ResManager.loadKDString("预留释放成功。", "ReleaseReserveApiService_0"
                , "mpscmm-mscommon-reserve"));
    }


    /**
     * 预留释放
     */
    private void releaseReserve(String formId, List<Object> billIds) {

        try (TraceSpan batchSpan = Tracer.create("ReleaseReserveApiService", "releaseReserve")) {
            // Looks for the release rule whose release_bill equals formId and whose enable is "1";
            // with no such rule the method returns and nothing is released.
            QFilter fs = new QFilter("release_bill", "=", formId);
            fs.and("enable", "=", "1");
            DynamicObject releaseRule = BusinessDataServiceHelper.loadSingleFromCache(
                    "msmod_release_rule", fs.toArray());
            if (releaseRule == null) {
                return;
            }
            Object pkValue = releaseRule.getPkValue();
            QFilter qFilter = new QFilter("id", "=", pkValue);
            // Reads the rule's entry rows (release type and priority) as a DataSet that
            // matchReleaseRecord uses to pick records.
            DataSet releaseRuleDataSet = QueryServiceHelper.queryDataSet(
                    ReleaseReserveApiService.class.getName(), "msmod_release_rule",
                    "entryentity.releasetype as releasetype,entryentity.priority as priority"
                    , qFilter.toArray(), null);

            // Loads the requested bills keyed by id so that each one can be checked against the
            // rule's filter below.
            Map<Object, DynamicObject> releaseBill = BusinessDataServiceHelper.loadFromCache(billIds.toArray(), formId);
            //符合条件的的单据
            RecordReleaseModle releaseModle = RecordReleaseModle.getInstance(formId, getValidateReleaseIdList(billIds, releaseRule, releaseBill), releaseRule);

            ReserveRecordHandler.reserveReleaseQty(releaseModle.matchReleaseRecord(releaseRuleDataSet));
        }
    }

    /**
     * 判断分录逐行单据是否符合筛选方案
     */
    private static List<Object> getValidateReleaseIdList(List<Object> ids, DynamicObject releaseRule, Map<Object, DynamicObject> releaseBill) {
        // Keeps each requested id in request order if the rule's filter_value_tag formula is true
        // for its bill.
        String schemeFilterStr = releaseRule.getString("filter_value_tag");
        //判断每一条预留记录行是否符合预留筛选方案；
        List<Object> realIdList = new ArrayList<>(ids.size());
        for (Object id : ids) {
            try {
                // When the formula evaluation throws, the error is logged and the id is still
                // kept, so a filter that cannot be evaluated does not block the release.
                if (FilterParser.execExcelFormula(schemeFilterStr, releaseBill.get(id))) {
                    realIdList.add(id);
                }
            } catch (Exception e) {
                logger.error(e);
                realIdList.add(id);
            }
        }
        return realIdList;

    }
}
