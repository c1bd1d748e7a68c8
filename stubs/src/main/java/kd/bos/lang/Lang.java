/* Stand-in for the Kingdee Cosmic platform: Lang. */
package kd.bos.lang;

public class Lang {
}
