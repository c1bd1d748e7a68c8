/* Stand-in for the Kingdee Cosmic platform: ReportList. */
package kd.bos.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.entity.report.IReportListModel;
import kd.bos.form.control.AbstractGrid;

/** The grid of a report form; holds the rows of the last query (see kd.bos.host.ReportHost). */
public class ReportList extends AbstractGrid {

    private RowMeta rowMeta = new RowMeta(new kd.bos.algo.Field[0]);
    private List<Row> rows = Collections.emptyList();

    private final IReportListModel model = new IReportListModel() {
        @Override
        public int getRowCount() {
            return rows.size();
        }

        @Override
        public Object getValue(int row, String field) {
            if (row < 1 || row > rows.size()) {
                return null;
            }
            return rows.get(row - 1).get(field);
        }

        @Override
        public RowMeta getRowMeta() {
            return rowMeta;
        }
    };

    public IReportListModel getReportModel() {
        return model;
    }

    /** Stand-in: shows the rows of a DataSet (reads it). */
    public void setData(DataSet data) {
        if (data == null) {
            rows = Collections.emptyList();
            return;
        }
        rowMeta = data.getRowMeta();
        List<Row> list = new ArrayList<>();
        for (Row r : data) {
            list.add(r);
        }
        rows = list;
        state.put("rowCount", rows.size());
    }

    /** Stand-in: the rows shown (row 1 is index 0). */
    public List<Row> getRows() {
        return rows;
    }
}
