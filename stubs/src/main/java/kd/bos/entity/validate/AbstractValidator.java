/* Stand-in for the Kingdee Cosmic platform: AbstractValidator. */
package kd.bos.entity.validate;

public class AbstractValidator {
}
