/*
 * A queue per key, where qpop returns the oldest pushed value.
 */
package cool.taomu.framework.inter.cache;

/**
 * 队列缓存, 先进先出
 */
public interface IQueueCache<K, V> {
	V qpop(K key);

	void qpush(K key, V value);
}
