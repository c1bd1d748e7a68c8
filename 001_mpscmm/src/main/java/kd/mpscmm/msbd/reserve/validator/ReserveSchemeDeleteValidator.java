/*
 * Checks reserve schemes before deletion and clears their organisation rows. A scheme with status
 * "A" gets an error. Every other scheme's primary key becomes one parameter set, and after the
 * loop all sets run in a single batch that deletes the matching t_msmod_schorg rows.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ReserveSchemeDeleteValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(ReserveSchemeDeleteValidator.class);
    @Override
    public void validate() {
        List<Object[]> paramList = new ArrayList<>(8);
        for (ExtendedDataEntity entity : this.dataEntities) {
            DynamicObject billObj = entity.getDataEntity();
            String status = billObj.getString("status");
            if ("A".equals(status)) {
                this.addMessage(entity, ResManager.loadKDString("数据已经启用，不能删除。",
                        "ReserveSchemeDeleteValidator_0", "mpscmm-mscommon-reserve"
                        , new Object[0]), ErrorLevel.Error);
            } else {
                // The cast needs the primary key to be a Long.
                long primaryKeyValue = (long)billObj.getPkValue();

                SqlParameter[] params = new SqlParameter[1];
                params[0] = new SqlParameter(":Fid", 1, primaryKeyValue);

                paramList.add(params);
            }
        }
        // Skipping an empty list avoids a batch call with no parameter sets, which happens when
        // there are no schemes or every scheme has status "A".
        if (paramList.size() > 0) {
            this.deleteEntry(paramList);
        }
    }

    private void deleteEntry(List<Object[]> paramList){
        // The batch runs inside a transaction from TX.beginRequired, which try-with-resources
        // closes. On any exception the error is logged and the transaction is marked for rollback,
        // and the exception does not reach validate().
        try  (TXHandle handle = TX.beginRequired()){
            try {
                String sql = "delete from t_msmod_schorg where Fid = ?;";
                DB.executeBatch(new DBRoute("scm"), sql, paramList);
            } catch (Exception ex) {
                logger.error(ex);
                handle.markRollback();
            }
        }
    }
}
