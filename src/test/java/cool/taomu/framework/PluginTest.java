/*
 * Exercises the net_cache plug-in through SpiLoader against one redis-server that is started
 * before the tests. The cache, set and queue tests check stored values, set membership and queue
 * order, including null for a missing or emptied key. They also check that every interface yields
 * one shared instance. The subscriber tests borrow pooled connections repeatedly and check message
 * delivery on a background thread.
 */
package cool.taomu.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import cool.taomu.framework.client.jedis.JedisConnection;
import cool.taomu.framework.client.jedis.Subscriber;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.inter.cache.IQueueCache;
import cool.taomu.framework.inter.cache.ISetCache;
import cool.taomu.framework.spi.SpiLoader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import redis.clients.jedis.Jedis;

/**
 * The library as the framework joins it: the plug-in "net_cache" and the "taomu-configure"
 * settings come from SpiLoader, and the test taomu.yml points at a redis-server on port 16379 with
 * maxTotal 2, so a test that makes more than two calls hangs (and times out) when a pooled
 * connection is not given back.
 */
@Timeout(20)
class PluginTest {
	@BeforeAll
	static void startRedis() throws Exception {
		// No extra arguments, so this node needs no password.
		RedisServers.start(16379);
	}

	@SuppressWarnings("unchecked")
	private static <T> T netCache(final Class<?> type) {
		return (T) SpiLoader.load(type, "net_cache");
	}

	@Test
	void cachesSerializableValues() {
		final ICache<String, Serializable> cache = netCache(ICache.class);
		// ArrayList is used because the value parameter is Serializable and ArrayList implements
		// it, and get must return an equal list.
		cache.put("value", new ArrayList<>(List.of(1, "two")));
		assertEquals(List.of(1, "two"), cache.get("value"));
		cache.remove("value");
		assertNull(cache.get("value"));
	}

	@Test
	void setCacheIsTheSameSingleton() {
		final ISetCache<String, Serializable> set = netCache(ISetCache.class);
		// SpiLoader keeps singletons per implementation class, so loading under ISetCache and
		// ICache yields one object.
		assertSame(netCache(ICache.class), set);
		set.sadd("set", "a");
		set.sadd("set", "b");
		// Adding a a second time is a duplicate and leaves two members.
		set.sadd("set", "a");
		assertEquals(Set.of("a", "b"), set.sget("set"));
		set.sremove("set", "a");
		assertEquals(Set.of("b"), set.sget("set"));
		set.sremove("set", "b");
		// Once the last member is gone, sget returns null rather than an empty set.
		assertNull(set.sget("set"));
	}

	@Test
	void queueIsFirstInFirstOut() {
		final IQueueCache<String, Serializable> queue = netCache(IQueueCache.class);
		queue.qpush("queue", 1);
		queue.qpush("queue", 2);
		assertEquals(1, queue.qpop("queue"));
		assertEquals(2, queue.qpop("queue"));
		// Popping an empty queue returns null.
		assertNull(queue.qpop("queue"));
	}

	@Test
	void clearEmptiesTheCache() {
		final ICache<String, Serializable> cache = netCache(ICache.class);
		cache.put("cleared", "value");
		cache.clear();
		assertNull(cache.get("cleared"));
	}

	@Test
	void subscriberInitGivesAPooledConnection() throws Exception {
		// inject fills any Spi-annotated fields of the Subscriber and its superclasses before init
		// is called.
		final JedisConnection connection = SpiLoader.inject(new Subscriber()).init();
		// The loop makes three rounds against a pool of two, and try-with-resources gives each
		// connection back before the next borrow.
		for (int i = 0; i < 3; i++) {
			try (Jedis jedis = (Jedis) connection.getConnection()) {
				assertEquals("PONG", jedis.ping());
			}
		}
		connection.close();
	}

	/** A Subscriber that keeps each message it gets as "channel: message". */
	static Subscriber subscriber(final BlockingQueue<String> messages, final String... topics) {
		// An anonymous subclass whose onMessage feeds the queue, with the topics passed to the
		// Subscriber constructor.
		return new Subscriber(topics) {
			@Override
			public void onMessage(final String channel, final String message) {
				messages.add(channel + ": " + message);
			}
		};
	}

	@Test
	void subscriberRunGetsWhatIsPublished() throws Exception {
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		// Unlike ConnectionTest, the channel comes from the constructor and the Subscriber runs as
		// a Runnable; it is injected first, as in the previous test.
		final Subscriber subscriber = SpiLoader.inject(subscriber(messages, "news"));
		final Thread thread = new Thread(subscriber);
		thread.start();
		// Waiting until subscribed, because a message published earlier would be lost.
		while (!subscriber.isSubscribed()) {
			Thread.sleep(10);
		}
		// The publish goes over a separate plain connection, not the subscriber's own.
		try (Jedis jedis = new Jedis("127.0.0.1", 16379)) {
			jedis.publish("news", "hello");
		}
		assertEquals("news: hello", messages.take());
		subscriber.unsubscribe();
		thread.join();
	}
}
