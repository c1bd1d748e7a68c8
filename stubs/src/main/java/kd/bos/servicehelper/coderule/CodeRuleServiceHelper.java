/* Stand-in for the Kingdee Cosmic platform: CodeRuleServiceHelper. */
package kd.bos.servicehelper.coderule;

public class CodeRuleServiceHelper {
}
