/* Stand-in for the Kingdee Cosmic platform: UpdateCtx. */
package kd.bos.biz.balance.model;

public class UpdateCtx {
}
