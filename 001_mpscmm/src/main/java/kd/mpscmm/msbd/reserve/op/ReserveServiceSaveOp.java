/*
 * Runs after a reserve service configuration is saved. It takes the first entity's group number,
 * bill object number, set of operation keys and id, and passes them to
 * ReserveServiceCfgHelper.updateOpBizInfo. Only the first entity of the operation is read.
 */
package kd.mpscmm.msbd.reserve.op;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.business.helper.ReserveServiceCfgHelper;

/**
 * 预留服务配置算法--服务配置保存
 *
 * @Description 预留服务配置算法--服务配置保存
 */
public class ReserveServiceSaveOp extends AbstractOperationServicePlugIn {

    private static Log logger = LogFactory.getLog(ReserveServiceSaveOp.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        DynamicObject serveceGroup = dataEntities[0].getDynamicObject("group");
        String serviceNumber = serveceGroup.getString("number");
        DynamicObject dynamicObject = dataEntities[0].getDynamicObject("billobject");
        String billNo = dynamicObject.getString("number");

        String billOp = dataEntities[0].getString("billoperation");
        // billoperation is comma-separated; for example, "a,,b" splits into a, an empty piece and
        // b, and only a and b reach the set.
        String[] opValues = billOp.split(",");
        Set<String> opValSet = new HashSet<>(8);
        for (String value : opValues) {
            if (StringUtils.isNotEmpty(value)) {
                opValSet.add(value);
            }
        }

        List<Long> serviceIdList = new ArrayList<>(8);
        // When the entity has no id value, the list stays empty and the helper is still called
        // with it.
        if (dataEntities[0].get("id") != null) {
            serviceIdList.add(dataEntities[0].getLong("id"));
        }
        ReserveServiceCfgHelper.updateOpBizInfo(serviceIdList, serviceNumber, billNo, opValSet);
    }
}
