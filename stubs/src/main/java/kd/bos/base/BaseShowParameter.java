/* Stand-in for the Kingdee Cosmic platform: BaseShowParameter. */
package kd.bos.base;

public class BaseShowParameter {
}
