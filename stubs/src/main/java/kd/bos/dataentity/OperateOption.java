/* Stand-in for the Kingdee Cosmic platform: OperateOption. */
package kd.bos.dataentity;

public class OperateOption {
}
