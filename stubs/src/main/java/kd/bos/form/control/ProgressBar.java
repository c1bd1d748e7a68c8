/* Stand-in for the Kingdee Cosmic platform: ProgressBar. */
package kd.bos.form.control;

public class ProgressBar {
}
