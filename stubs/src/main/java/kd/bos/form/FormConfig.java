/* Stand-in for the Kingdee Cosmic platform: FormConfig. */
package kd.bos.form;

public class FormConfig {
}
