/* Stand-in for the Kingdee Cosmic platform: UpdateRule. */
package kd.bos.biz.balance.model;

public class UpdateRule {
}
