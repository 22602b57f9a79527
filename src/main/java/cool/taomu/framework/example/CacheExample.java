/*
 * Shows the net_cache plug-in against the Redis set in taomu.yml. The demo stores, reads and
 * removes a value, then fills and empties a set. It then pushes two numbers and pops three, and
 * finally closes the cache.
 */
package cool.taomu.framework.example;

import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.inter.cache.IQueueCache;
import cool.taomu.framework.inter.cache.ISetCache;
import cool.taomu.framework.spi.SpiLoader;

import java.io.Serializable;

/**
 * 示例: 通过插件 "net_cache" 使用 taomu.yml 中的 Redis
 */
public class CacheExample {
	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		// load returns null when no registered implementation carries that name.
		final ICache<String, Serializable> cache = SpiLoader.load(ICache.class, "net_cache");
		cache.put("example:value", "hello");
		System.out.println("get: " + cache.get("example:value"));
		cache.remove("example:value");
		System.out.println("get after remove: " + cache.get("example:value"));

		// The name is loaded again under another interface, and PluginTest asserts it is the same
		// instance.
		final ISetCache<String, Serializable> set = SpiLoader.load(ISetCache.class, "net_cache");
		set.sadd("example:set", "a");
		set.sadd("example:set", "b");
		System.out.println("sget: " + set.sget("example:set"));
		set.sremove("example:set", "a");
		set.sremove("example:set", "b");
		System.out.println("sget after sremove: " + set.sget("example:set"));

		final IQueueCache<String, Serializable> queue = SpiLoader.load(IQueueCache.class, "net_cache");
		queue.qpush("example:queue", 1);
		queue.qpush("example:queue", 2);
		// The third qpop finds the queue empty, and PluginTest expects null there.
		System.out.println("qpop: " + queue.qpop("example:queue") + ", " + queue.qpop("example:queue") + ", " + queue.qpop("example:queue"));
		((AutoCloseable) cache).close();
	}
}
