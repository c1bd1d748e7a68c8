/* Stand-in for the Kingdee Cosmic platform: ListSelectedRow. */
package kd.bos.entity.datamodel;

public class ListSelectedRow {
}
