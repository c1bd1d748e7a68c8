/* Stand-in for the Kingdee Cosmic platform: ListShowParameter. */
package kd.bos.list;

public class ListShowParameter {
}
