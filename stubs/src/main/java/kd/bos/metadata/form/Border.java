/* Stand-in for the Kingdee Cosmic platform: Border. */
package kd.bos.metadata.form;

import kd.bos.host.StyleSides;

public class Border extends StyleSides {
}
