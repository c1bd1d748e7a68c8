/* Stand-in for the Kingdee Cosmic platform: FormMetadataCache. */
package kd.bos.form;

public class FormMetadataCache {
}
