/* Stand-in for the Kingdee Cosmic platform: GroupReduceFunction. */
package kd.bos.algox;

import java.io.Serializable;

import kd.bos.algo.RowMeta;

/** Reduces the rows of one group (the whole set when not grouped) to rows of the result meta. */
public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private RowMeta sourceRowMeta;

    public abstract void reduce(Iterable<RowX> rows, Collector collector);

    public abstract RowMeta getResultRowMeta();

    public RowMeta getSourceRowMeta() {
        return sourceRowMeta;
    }

    /** Set by the DataSetX before reduce is called. */
    public void setSourceRowMeta(RowMeta sourceRowMeta) {
        this.sourceRowMeta = sourceRowMeta;
    }
}
