/* Stand-in for the Kingdee Cosmic platform: BalanceUpdateArgs. */
package kd.bos.biz.balance.model;

public class BalanceUpdateArgs {
}
