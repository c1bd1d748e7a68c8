/* Stand-in for the Kingdee Cosmic platform: ConfirmTypes. */
package kd.bos.form;

public class ConfirmTypes {
}
