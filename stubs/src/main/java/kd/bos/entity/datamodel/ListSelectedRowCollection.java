/* Stand-in for the Kingdee Cosmic platform: ListSelectedRowCollection. */
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
}
