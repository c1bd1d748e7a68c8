/* Stand-in for the Kingdee Cosmic platform: MessageBoxOptions. */
package kd.bos.form;

public class MessageBoxOptions {
}
