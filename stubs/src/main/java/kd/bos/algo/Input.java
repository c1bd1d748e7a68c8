/* Stand-in for the Kingdee Cosmic platform: Input. */
package kd.bos.algo;

import java.io.Serializable;

/** A source of rows for Algo.createDataSet(Input[]). */
public interface Input extends Serializable {

    RowMeta getRowMeta();

    /** Reads the rows (stand-in: the whole source as a DataSet). */
    DataSet read();
}
