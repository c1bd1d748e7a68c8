/* Stand-in for the Kingdee Cosmic platform: LocaleString. */
package kd.bos.dataentity.entity;

public class LocaleString {
}
