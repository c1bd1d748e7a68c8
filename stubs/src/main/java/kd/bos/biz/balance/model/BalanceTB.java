/* Stand-in for the Kingdee Cosmic platform: BalanceTB. */
package kd.bos.biz.balance.model;

public class BalanceTB {
}
