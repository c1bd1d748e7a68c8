/* Stand-in for the Kingdee Cosmic platform: FunctionManage. */
package kd.bos.entity.function;

public class FunctionManage {
}
