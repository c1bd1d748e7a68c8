/* Stand-in for the Kingdee Cosmic platform: FormShowParameter. */
package kd.bos.form;

public class FormShowParameter {
}
