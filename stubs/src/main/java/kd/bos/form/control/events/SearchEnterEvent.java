/* Stand-in for the Kingdee Cosmic platform: SearchEnterEvent. */
package kd.bos.form.control.events;

public class SearchEnterEvent {
}
