/* Stand-in for the Kingdee Cosmic platform: AbstractOperationServicePlugIn. */
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
