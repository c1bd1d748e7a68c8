/*
 * Exposes the bill value-assignment configuration through two entry points, one run per operation
 * and one per changed field, each passing its arguments straight to AssignCfgHelper. Any exception
 * from the helper is rethrown as a KDBizException that keeps the original as its cause, so callers
 * see one exception type for both paths.
 */
package kd.mpscmm.msbd.mservice.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.assigncfg.business.helper.AssignCfgHelper;
import kd.mpscmm.msbd.mservice.api.common.IAssignCfgService;

/**
 * description: 单据取值配置 api
 *
 */
public class AssignCfgService implements IAssignCfgService {

    @Override
    public void triggerByOperation(String entityNumber, DynamicObject[] bills, String operationKey) {
        try {
            AssignCfgHelper.triggerByOperation(entityNumber, bills, operationKey);
        } catch (Exception e) {
            // The localized prefix is shared with triggerByField, so both paths produce the same
            // message start.
            String msg = ResManager.loadKDString("单据取值配置业务异常:", "AssignCfgService_0", "mpscmm-msbd-mservice");
            // The error code is fixed to "mpscmm.msbd", and the message is the prefix followed by
            // the cause's message; a null cause message is appended as the text "null" by string
            // concatenation.
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg + e.getMessage()));
        }
    }

    @Override
    public Map<DynamicObject, Map<String, Object>> triggerByField(String entityNumber, DynamicObject trgEntity,
        String triggerField) {
        try {
            // The helper's map is returned unchanged, with no copying or filtering.
            return AssignCfgHelper.triggerByField(entityNumber, trgEntity, triggerField);
        } catch (Exception e) {
            String msg = ResManager.loadKDString("单据取值配置业务异常:", "AssignCfgService_0", "mpscmm-msbd-mservice");
            throw new KDBizException(e, new ErrorCode("mpscmm.msbd", msg + e.getMessage()));
        }
    }
}
