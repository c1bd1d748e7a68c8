/* Stand-in for the Kingdee Cosmic platform: SessionManager. */
package kd.bos.mvc;

public class SessionManager {
}
