/* Stand-in for the Kingdee Cosmic platform: EntityParseHelper. */
package kd.bos.designer.botp;

public class EntityParseHelper {
}
