/* Stand-in for the Kingdee Cosmic platform: FormOperate. */
package kd.bos.form.operate;

public class FormOperate {
}
