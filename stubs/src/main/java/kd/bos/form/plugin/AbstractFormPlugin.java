/* Stand-in for the Kingdee Cosmic platform: AbstractFormPlugin. */
package kd.bos.form.plugin;

public class AbstractFormPlugin {
}
