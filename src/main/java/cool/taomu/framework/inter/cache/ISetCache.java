/*
 * A set per key, with add, remove and read operations.
 */
package cool.taomu.framework.inter.cache;

import java.util.Set;

/**
 * 集合缓存
 */
public interface ISetCache<K, V> {
	void sadd(K key, V value);

	Set<V> sget(K key);

	void sremove(K key, V value);
}
