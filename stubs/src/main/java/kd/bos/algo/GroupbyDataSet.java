/* Stand-in for the Kingdee Cosmic platform: GroupbyDataSet. */
package kd.bos.algo;

/** A group-by being built: aggregates, then finish(). */
public interface GroupbyDataSet {

    GroupbyDataSet sum(String field);

    GroupbyDataSet sum(String field, String alias);

    GroupbyDataSet min(String field);

    GroupbyDataSet min(String field, String alias);

    GroupbyDataSet max(String field);

    GroupbyDataSet max(String field, String alias);

    GroupbyDataSet avg(String field);

    GroupbyDataSet avg(String field, String alias);

    GroupbyDataSet count();

    GroupbyDataSet count(String alias);

    GroupbyDataSet agg(CustomAggFunction<?> fn, String field, String alias);

    DataSet finish();
}
