/* Stand-in for the Kingdee Cosmic platform: MultiLangEnumBridge. */
package kd.bos.bundle;

public class MultiLangEnumBridge {
}
