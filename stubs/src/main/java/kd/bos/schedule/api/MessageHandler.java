/* Stand-in for the Kingdee Cosmic platform: MessageHandler (a task's message callback). */
package kd.bos.schedule.api;

public interface MessageHandler {
}
