/* Stand-in for the Kingdee Cosmic platform: Markdown. */
package kd.bos.ext.form.control;

public class Markdown {
}
