/* Stand-in for the Kingdee Cosmic platform: PushArgs. */
package kd.bos.entity.botp.runtime;

public class PushArgs {
}
