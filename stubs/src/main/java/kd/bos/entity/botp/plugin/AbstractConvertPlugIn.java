/* Stand-in for the Kingdee Cosmic platform: AbstractConvertPlugIn. */
package kd.bos.entity.botp.plugin;

public class AbstractConvertPlugIn {
}
