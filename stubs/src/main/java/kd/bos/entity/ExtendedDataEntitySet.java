/* Stand-in for the Kingdee Cosmic platform: ExtendedDataEntitySet. */
package kd.bos.entity;

public class ExtendedDataEntitySet {
}
