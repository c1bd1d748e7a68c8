/* Stand-in for the Kingdee Cosmic platform: DLock. */
package kd.bos.dlock;

public class DLock {
}
