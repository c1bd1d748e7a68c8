/* Stand-in for the Kingdee Cosmic platform: ConditionValidator. */
package kd.bos.service.operation.validate;

public class ConditionValidator {
}
