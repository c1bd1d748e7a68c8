/* Stand-in for the Kingdee Cosmic platform: ILocaleString. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
}
