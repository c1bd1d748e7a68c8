/* Stand-in for the Kingdee Cosmic platform: MessageHandler. */
package kd.bos.schedule.api;

public class MessageHandler {
}
