/* Stand-in for the Kingdee Cosmic platform: Margin. */
package kd.bos.metadata.form;

import kd.bos.host.StyleSides;

public class Margin extends StyleSides {
}
