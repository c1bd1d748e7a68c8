/* Stand-in for the Kingdee Cosmic platform: IAppCache. */
package kd.bos.entity.cache;

public interface IAppCache {
}
