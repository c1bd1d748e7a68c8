/* Stand-in for the Kingdee Cosmic platform: ShowType. */
package kd.bos.form;

public class ShowType {
}
