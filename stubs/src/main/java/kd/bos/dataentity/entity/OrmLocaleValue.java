/* Stand-in for the Kingdee Cosmic platform: OrmLocaleValue. */
package kd.bos.dataentity.entity;

public class OrmLocaleValue {
}
