/* Stand-in for the Kingdee Cosmic platform: CloseCallBack. */
package kd.bos.form;

public class CloseCallBack {
}
