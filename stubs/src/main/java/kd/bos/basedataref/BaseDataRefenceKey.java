/* Stand-in for the Kingdee Cosmic platform: BaseDataRefenceKey. */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
}
