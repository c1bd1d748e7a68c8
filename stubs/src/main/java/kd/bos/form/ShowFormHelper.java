/* Stand-in for the Kingdee Cosmic platform: ShowFormHelper. */
package kd.bos.form;

public class ShowFormHelper {
}
