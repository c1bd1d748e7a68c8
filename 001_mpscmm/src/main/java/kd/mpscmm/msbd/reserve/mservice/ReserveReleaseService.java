/*
 * Finds the release rule configured for the release bill's entity type and evaluates the rule's
 * filter formula against the bill. Only when the formula passes does it look up the BOTP-linked
 * bill ids for that bill's id.
 */
package kd.mpscmm.msbd.reserve.mservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

public class ReserveReleaseService {


    public static void releaseOneBill(DynamicObject releaseBill){
        String billName = releaseBill.getDynamicObjectType().getName();
        QFilter fs = new QFilter("release_bill", "=", billName);
        DynamicObject schemeMap = BusinessDataServiceHelper.loadSingleFromCache("msmod_release_rule", fs.toArray());
        // Entity types without a release rule are skipped.
        if (schemeMap == null){
            return;
        }
        String schemeFilterStr = schemeMap.getString("req_filter_value");
        boolean schemePass = FilterParser.execExcelFormula(schemeFilterStr, releaseBill);
        if (!schemePass){
            return; // 释放单若未命中释放方案，则不进行释放
        }
        ReserveHelper.getBotpLinkBillIds(billName, new Long[]{releaseBill.getLong("id")});
    }
}
