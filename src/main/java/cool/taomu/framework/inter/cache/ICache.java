/*
 * Key-value cache with put, get, remove and clear.
 */
package cool.taomu.framework.inter.cache;

/**
 * 键值缓存
 */
public interface ICache<K, V> {
	void put(K key, V value);

	V get(K key);

	void remove(K key);

	/** 清空缓存数据 */
	void clear();
}
