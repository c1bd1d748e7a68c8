/* Stand-in for the Kingdee Cosmic platform: FieldInfo. */
package kd.bos.db;

public class FieldInfo {
}
