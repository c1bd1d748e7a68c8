/* Stand-in for the Kingdee Cosmic platform: OrgRelationParam. */
package kd.bos.org.model;

public class OrgRelationParam {
}
