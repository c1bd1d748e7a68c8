/* Stand-in for the Kingdee Cosmic platform: TreeMenu. */
package kd.bos.form.control;

public class TreeMenu {
}
