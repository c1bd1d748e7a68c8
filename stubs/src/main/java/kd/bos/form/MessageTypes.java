/* Stand-in for the Kingdee Cosmic platform: MessageTypes. */
package kd.bos.form;

public class MessageTypes {
}
