/* Stand-in for the Kingdee Cosmic platform: PriceProp. */
package kd.bos.entity.property;

public class PriceProp {
}
