/* Stand-in for the Kingdee Cosmic platform: ORM. */
package kd.bos.orm;

public class ORM {
}
