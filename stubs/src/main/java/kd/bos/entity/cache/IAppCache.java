/* Stand-in for the Kingdee Cosmic platform: IAppCache. */
package kd.bos.entity.cache;

/** An application's in-memory cache of values by key. */
public interface IAppCache {

    <T> T get(String key, Class<T> type);

    <T> void put(String key, T value);

    <T> void put(String key, T value, int timeoutSeconds);

    void remove(String key);

    void clear();
}
