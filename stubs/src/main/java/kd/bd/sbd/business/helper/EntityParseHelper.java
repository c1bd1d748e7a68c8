/* Stand-in for the Kingdee Cosmic platform: EntityParseHelper. */
package kd.bd.sbd.business.helper;

public class EntityParseHelper {
}
