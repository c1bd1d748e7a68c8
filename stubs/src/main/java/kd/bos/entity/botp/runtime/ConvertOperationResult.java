/* Stand-in for the Kingdee Cosmic platform: ConvertOperationResult. */
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
}
