/* Stand-in for the Kingdee Cosmic platform: OperationResult. */
package kd.bos.entity.operate.result;

public class OperationResult {
}
