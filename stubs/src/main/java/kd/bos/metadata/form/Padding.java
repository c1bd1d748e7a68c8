/* Stand-in for the Kingdee Cosmic platform: Padding. */
package kd.bos.metadata.form;

import kd.bos.host.StyleSides;

public class Padding extends StyleSides {
}
