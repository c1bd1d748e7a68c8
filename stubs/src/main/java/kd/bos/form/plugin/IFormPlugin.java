/* Stand-in for the Kingdee Cosmic platform: IFormPlugin. */
package kd.bos.form.plugin;

public interface IFormPlugin {
}
