/* Stand-in for the Kingdee Cosmic platform: ListDcxmlBinder. */
package kd.bos.dataentity.serialization;

public class ListDcxmlBinder {
}
