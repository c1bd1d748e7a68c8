/* Stand-in for the Kingdee Cosmic platform: IReportListModel. */
package kd.bos.entity.report;

import kd.bos.algo.RowMeta;

/** The rows a report list shows; rows are numbered from 1. */
public interface IReportListModel {

    int getRowCount();

    Object getValue(int row, String field);

    RowMeta getRowMeta();
}
