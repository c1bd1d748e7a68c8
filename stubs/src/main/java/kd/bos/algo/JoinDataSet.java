/* Stand-in for the Kingdee Cosmic platform: JoinDataSet. */
package kd.bos.algo;

/** A join being built: on(...) keys, select(...) columns, then finish(). */
public interface JoinDataSet {

    JoinDataSet on(String leftField, String rightField);

    JoinDataSet hint(JoinHint hint);

    /** Columns from both sides by name (a name found on the left is taken from the left). */
    JoinDataSet select(String[] fields);

    JoinDataSet select(String[] leftFields, String[] rightFields);

    DataSet finish();
}
