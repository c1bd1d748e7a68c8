/* Stand-in for the Kingdee Cosmic platform: ConditionValidation. */
package kd.bos.metadata.entity.validation;

public class ConditionValidation {
}
