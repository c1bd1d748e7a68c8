/* Stand-in for the Kingdee Cosmic platform: ConfirmCallBackListener. */
package kd.bos.form;

public class ConfirmCallBackListener {
}
