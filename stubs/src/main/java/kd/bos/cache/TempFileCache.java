/* Stand-in for the Kingdee Cosmic platform: TempFileCache. */
package kd.bos.cache;

public class TempFileCache {
}
