/* Stand-in for the Kingdee Cosmic platform: ResManager. */
package kd.bos.dataentity.resource;

public class ResManager {
}
