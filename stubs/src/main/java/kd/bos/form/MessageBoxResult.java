/* Stand-in for the Kingdee Cosmic platform: MessageBoxResult. */
package kd.bos.form;

public class MessageBoxResult {
}
