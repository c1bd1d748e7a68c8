/* Stand-in for the Kingdee Cosmic platform: Container. */
package kd.bos.form.container;

public class Container {
}
