/* Stand-in for the Kingdee Cosmic platform: Collector. */
package kd.bos.algox;

/** Receives the rows a function gives out. */
public interface Collector {

    void collect(RowX row);
}
