/* Stand-in for the Kingdee Cosmic platform: BaseDataCheckRefrence. */
package kd.bos.basedataref;

public class BaseDataCheckRefrence {
}
