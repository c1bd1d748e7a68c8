/* Stand-in for the Kingdee Cosmic platform: GridContainer. */
package kd.bos.ext.form.container;

public class GridContainer {
}
