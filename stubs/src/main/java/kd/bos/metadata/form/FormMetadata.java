/* Stand-in for the Kingdee Cosmic platform: FormMetadata. */
package kd.bos.metadata.form;

public class FormMetadata {
}
