/* Stand-in for the Kingdee Cosmic platform: BalQuery (reads balance rows). */
package kd.bos.bal.util;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BalQuery {
    private BalQuery() {
    }

    /** The balance entity's rows matching the filter, with the given fields. */
    public static DataSet getBalData4NegativeCheck(String balanceEntity, QFilter filter, String[] cols) {
        return QueryServiceHelper.queryDataSet(BalQuery.class.getName(), balanceEntity, String.join(",", cols),
                filter == null ? new QFilter[0] : new QFilter[] {filter}, null);
    }
}
