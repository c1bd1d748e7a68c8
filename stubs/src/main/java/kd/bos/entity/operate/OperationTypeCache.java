/* Stand-in for the Kingdee Cosmic platform: OperationTypeCache. */
package kd.bos.entity.operate;

public class OperationTypeCache {
}
