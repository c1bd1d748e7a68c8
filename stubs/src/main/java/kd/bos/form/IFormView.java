/* Stand-in for the Kingdee Cosmic platform: IFormView. */
package kd.bos.form;

public interface IFormView {
}
