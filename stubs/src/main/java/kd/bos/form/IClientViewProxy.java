/* Stand-in for the Kingdee Cosmic platform: IClientViewProxy. */
package kd.bos.form;

public interface IClientViewProxy {
}
