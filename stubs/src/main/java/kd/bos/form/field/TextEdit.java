/* Stand-in for the Kingdee Cosmic platform: TextEdit. */
package kd.bos.form.field;

public class TextEdit {
}
