/* Stand-in for the Kingdee Cosmic platform: PropertyChangedArgs. */
package kd.bos.entity.datamodel.events;

public class PropertyChangedArgs {
}
