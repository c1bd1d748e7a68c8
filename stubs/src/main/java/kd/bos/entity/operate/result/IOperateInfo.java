/* Stand-in for the Kingdee Cosmic platform: IOperateInfo. */
package kd.bos.entity.operate.result;

public interface IOperateInfo {
}
