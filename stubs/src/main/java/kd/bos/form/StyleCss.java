/* Stand-in for the Kingdee Cosmic platform: StyleCss. */
package kd.bos.form;

public class StyleCss {
}
