/* Stand-in for the Kingdee Cosmic platform: AbstractOperate. */
package kd.bos.form.operate;

public class AbstractOperate {
}
