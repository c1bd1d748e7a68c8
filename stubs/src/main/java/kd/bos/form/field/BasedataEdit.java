/* Stand-in for the Kingdee Cosmic platform: BasedataEdit. */
package kd.bos.form.field;

public class BasedataEdit {
}
