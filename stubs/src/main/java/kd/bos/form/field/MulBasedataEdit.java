/* Stand-in for the Kingdee Cosmic platform: MulBasedataEdit. */
package kd.bos.form.field;

public class MulBasedataEdit extends BasedataEdit {
}
