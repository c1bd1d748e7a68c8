/* Stand-in for the Kingdee Cosmic platform: AbstractBasePlugIn. */
package kd.bos.base;

public class AbstractBasePlugIn {
}
