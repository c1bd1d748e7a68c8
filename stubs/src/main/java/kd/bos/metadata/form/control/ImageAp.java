/* Stand-in for the Kingdee Cosmic platform: ImageAp. */
package kd.bos.metadata.form.control;

public class ImageAp {
}
