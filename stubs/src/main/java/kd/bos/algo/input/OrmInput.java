/* Stand-in for the Kingdee Cosmic platform: OrmInput. */
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.host.AlgoDataSet;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Rows of an entity query (QueryServiceHelper.queryDataSet); the meta may be retyped before reading. */
public class OrmInput implements Input {

    private static final long serialVersionUID = 1L;

    private final String algoKey;
    private final String entityName;
    private final String selectFields;
    private final QFilter[] filters;
    private transient DataSet data;

    public OrmInput(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        this.algoKey = algoKey;
        this.entityName = entityName;
        this.selectFields = selectFields;
        this.filters = filters;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getSelectFields() {
        return selectFields;
    }

    public QFilter[] getFilters() {
        return filters;
    }

    private DataSet query() {
        if (data == null) {
            data = QueryServiceHelper.queryDataSet(algoKey, entityName, selectFields, filters, null);
        }
        return data;
    }

    @Override
    public RowMeta getRowMeta() {
        return query().getRowMeta();
    }

    @Override
    public DataSet read() {
        DataSet src = query();
        RowMeta meta = src.getRowMeta();
        int n = meta.getFieldCount();
        List<Object[]> rows = new ArrayList<>();
        while (src.hasNext()) {
            Row r = src.next();
            Object[] v = new Object[n];
            for (int i = 0; i < n; i++) {
                v[i] = AlgoDataSet.convert(meta.getDataType(i), r.get(i));
            }
            rows.add(v);
        }
        data = null;
        return new AlgoDataSet(meta, rows);
    }
}
