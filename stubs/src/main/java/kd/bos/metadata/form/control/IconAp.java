/* Stand-in for the Kingdee Cosmic platform: IconAp. */
package kd.bos.metadata.form.control;

public class IconAp extends ImageAp {
}
