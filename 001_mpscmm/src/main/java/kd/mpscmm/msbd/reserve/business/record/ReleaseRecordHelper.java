/*
 * Turns reserve records into release records of type msmod_release_record. It copies the reserve
 * record's key and three quantities, stamps creator, creation time and a release type, and writes
 * the whole batch with one save call.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ReleaseRecordHelper {

    /**
     * 根据预留记录创建释放记录
     */
    public static void createByReserveRecord(List<DynamicObject> reserveRecordList, boolean isRelease){
        // A null list saves nothing; an empty list still reaches save with an empty array.
        if (reserveRecordList == null){
            return;
        }
        DynamicObject[] releaseRecordList = new DynamicObject[reserveRecordList.size()];
        // The time and user id are read once, so every record in the batch gets the same creator
        // and timestamp.
        Date now = TimeServiceHelper.now();
        Long creator = Long.valueOf(RequestContext.getOrCreate().getUserId());
        for (int i = 0; i < reserveRecordList.size(); i++) {
            DynamicObject obj = fromReserveRecord(reserveRecordList.get(i));
            obj.set("creater" , creator);
            obj.set("create_date" , now);
            // isRelease true gives type "release", false gives "remove".
            if(isRelease){
                obj.set("release_type" , "release");
            }else{
                obj.set("release_type" , "remove");
            }
            releaseRecordList[i] = obj;
        }

        SaveServiceHelper.save(releaseRecordList);
    }

    /**
     * Builds an unsaved record linked to the reserve record by its primary key and copies qty,
     * qty2nd and base_qty unchanged.
     */
    private static DynamicObject fromReserveRecord(DynamicObject reserveRecord) {
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("msmod_release_record");
        record.set("reserve_record", reserveRecord.getPkValue());
        record.set("qty", reserveRecord.getBigDecimal("qty"));
        record.set("qty2nd", reserveRecord.getBigDecimal("qty2nd"));
        record.set("base_qty", reserveRecord.getBigDecimal("base_qty"));
        return record;
    }
}
