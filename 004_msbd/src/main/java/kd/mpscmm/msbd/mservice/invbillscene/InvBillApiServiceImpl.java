/*
 * Runs a batch of sub-tasks through a fixed three-step template. beforeBuildBill may preprocess
 * them, buildBill turns tasks into bill data packages keyed by sub-task ID and records failed
 * tasks in the shared result map, and doBizOperation acts on those bills and returns results per
 * task. Subclasses must override buildBill and doBizOperation, because the base versions throw
 * UnsupportedOperationException.
 */
package kd.mpscmm.msbd.mservice.invbillscene;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.mservice.ApiProxyService;

/**
 * 单据场景的代理接口处理基类，子类实现单据构建和业务操作
 */
public class InvBillApiServiceImpl implements ApiProxyService {


    /**
     * API 代理接口调用处理, 具体业务处理确定，以及具体返回结果
     *
     * @param tasks 子任务，来自多个主任务（可能来自不同的请求）
     * @return 处理结果
     */
    @Override
    public Map<Long, ApiResult> invoke(List<DynamicObject> tasks) {
        // Null or empty input throws rather than returning an empty map.
        if(tasks == null || tasks.isEmpty()){
            throw new KDBizException(ResManager.loadKDString("传入的子任务不能为空。", "InvBillApiServiceImpl_0", "mpscmm-msbd-scmcapi", new Object[0]));
        }
        Map<Long, ApiResult> resultMap = new HashMap<>(tasks.size());
        // resultMap is handed to the build steps so they can record failures before any operation
        // runs.
        beforeBuildBill(tasks, resultMap);  // 预处理数据

        Map<Long, List<DynamicObject>> taskIdToBillMap = buildBill(tasks, resultMap);   // 构建单据数据包，并将结果放入 返回map
        Map<Long, ApiResult> bizOpResult = doBizOperation(taskIdToBillMap);  // 业务操作，如保存、反写、提交等。
        // Operation results are merged last, so for a sub-task ID present in both, the operation's
        // result replaces the one recorded during building; a null return keeps only the earlier
        // entries.
        if (bizOpResult != null) {
            resultMap.putAll(bizOpResult);
        }
        return resultMap;
    }


    /**
     * 对单据执行业务操作
     *
     * @param taskIdToBillMap 待处理单据，key为子任务ID，value为单据数据包
     * @return 处理结果，key为子任务ID
     */
    protected Map<Long, ApiResult> doBizOperation(Map<Long, List<DynamicObject>> taskIdToBillMap) {
        throw new UnsupportedOperationException();
    }

    /**
     * 生成单据
     *
     * @param subTasks  子任务
     * @param resultMap 返回结果，处理失败的子任务请存入该变量，key为子任务ID
     * @return 单据(单据数据包)列表，key为子任务ID
     */
    protected Map<Long, List<DynamicObject>> buildBill(List<DynamicObject> subTasks, Map<Long, ApiResult> resultMap) {
        throw new UnsupportedOperationException();
    }


    /**
     * 在构建单据之前的处理
     */
    protected void beforeBuildBill(List<DynamicObject> subTasks, Map<Long, ApiResult> resultMap) {
        // 默认实现表示没有要处理的数据
    }


}
