/*
 * Runs JedisUtils and JedisConnection against real redis-server processes: a password-protected
 * node that also has an ACL user, and a three-master cluster, both started once before all tests.
 * Each test builds its settings from an inline YAML string instead of taomu.yml. cache() plants
 * those settings in a JedisUtils by reflection, so SpiLoader is not involved. keysOn reads each
 * node's key count, which lets the tests check how keys are spread and cleared.
 */
package cool.taomu.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cool.taomu.framework.cache.jedis.JedisUtils;
import cool.taomu.framework.client.jedis.JedisConnection;
import cool.taomu.framework.client.jedis.Subscriber;
import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;

/**
 * The connection branches of JedisUtils and JedisConnection: a node with a password and an ACL
 * user on port 16380, and a three-master cluster on ports 17001 to 17003.
 */
@Timeout(60)
class ConnectionTest {
	private static final int[] CLUSTER_PORTS = { 17001, 17002, 17003 };

	/**
	 * Three seed hosts, a pool of two connections, a 2000 ms timeout and five retries.
	 */
	private static final String CLUSTER = "cluster: [{ip: 127.0.0.1, port: 17001}, {ip: 127.0.0.1, port: 17002},"
			+ " {ip: 127.0.0.1, port: 17003}], maxTotal: 2, timeout: 2000, maxAttempts: 5";

	/**
	 * A single host; each test appends its own credentials inside the braces.
	 */
	private static final String AUTH_NODE = "cluster: [{ip: 127.0.0.1, port: 16380}], maxTotal: 2, timeout: 2000";

	@BeforeAll
	static void startRedis() throws Exception {
		// The node requires a default password and also defines an ACL user with its own password
		// and full rights, so both login branches can be tried.
		RedisServers.start(16380, "--requirepass", "secret", "--user", "alice", "on", ">wonder", "~*", "&*", "+@all");
		RedisServers.startCluster(CLUSTER_PORTS);
	}

	/**
	 * Parses YAML into the same entity type that ConfigureManage builds from taomu.yml.
	 */
	private static ConfigureEntity settings(final String yaml) {
		return new Yaml(new Constructor(ConfigureEntity.class, new LoaderOptions())).load(yaml);
	}

	/** A JedisUtils whose "taomu-configure" settings are the given YAML. */
	private static JedisUtils cache(final String yaml) throws Exception {
		final ConfigureEntity settings = settings(yaml);
		final JedisUtils cache = new JedisUtils();
		// JedisUtils reads its settings through a private field named config. A lambda that
		// returns the parsed entity is stored there in place of the "taomu-configure" loader.
		final Field config = JedisUtils.class.getDeclaredField("config");
		config.setAccessible(true);
		config.set(cache, (IConfigureManage<ConfigureEntity>) () -> settings);
		return cache;
	}

	/**
	 * dbSize counts keys on this one node only, so summing over all ports gives the cluster total.
	 */
	private static long keysOn(final int port) {
		try (Jedis jedis = new Jedis("127.0.0.1", port)) {
			return jedis.dbSize();
		}
	}

	@Test
	void passwordAndUserWithPasswordConnect() throws Exception {
		// The first round uses only the default password, and the second uses the ACL user with
		// its password. Each round closes its cache before the next one opens.
		for (final String auth : List.of("password: secret", "username: alice, password: wonder")) {
			final JedisUtils cache = cache("jedis: {" + AUTH_NODE + ", " + auth + "}");
			cache.put("auth", auth);
			assertEquals(auth, cache.get("auth"));
			cache.close();
		}
	}

	@Test
	void userWithoutPasswordOrNoJedisSectionIsAConnectionError() throws Exception {
		// The two cases are a username without a password, and YAML with no jedis section, where
		// getJedis returns null. For both, the test expects the first get to throw a
		// NullPointerException with this message.
		for (final String yaml : List.of("jedis: {" + AUTH_NODE + ", username: alice}", "{}")) {
			final JedisUtils cache = cache(yaml);
			assertEquals("jedis connection error", assertThrows(NullPointerException.class, () -> cache.get("x")).getMessage());
		}
	}

	@Test
	void clusteredCacheSpreadsOverTheMastersAndClearsThemAll() throws Exception {
		final JedisUtils cache = cache("jedis: {clustered: true, " + CLUSTER + "}");
		// With ten keys, the test expects more than one master to end up holding some.
		IntStream.range(0, 10).forEach(i -> cache.put("key" + i, i));
		IntStream.range(0, 10).forEach(i -> assertEquals(i, cache.get("key" + i)));
		assertTrue(IntStream.of(CLUSTER_PORTS).filter(port -> keysOn(port) > 0).count() > 1);
		cache.clear();
		assertNull(cache.get("key0"));
		// clear must empty every master, so the summed key count over all three ports has to be
		// zero.
		assertEquals(0, IntStream.of(CLUSTER_PORTS).mapToLong(ConnectionTest::keysOn).sum());
	}

	@Test
	void connectionToSeveralHostsIsACluster() throws Exception {
		// clustered is not set here, yet three hosts still give a JedisCluster.
		final JedisConnection connection = new JedisConnection(settings("jedis: {" + CLUSTER + "}"));
		final JedisCluster cluster = assertInstanceOf(JedisCluster.class, connection.getConnection());
		cluster.set("connection", "cluster");
		assertEquals("cluster", cluster.get("connection"));
		connection.close();
	}

	@Test
	void subscriberListensOnTheCluster() throws Exception {
		// The cast relies on what the previous test checks.
		final JedisCluster cluster = (JedisCluster) new JedisConnection(settings("jedis: {" + CLUSTER + "}")).getConnection();
		final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
		final Subscriber subscriber = PluginTest.subscriber(messages);
		// Jedis subscribe blocks, so it runs on its own thread until unsubscribe.
		final Thread thread = new Thread(() -> subscriber.subscribe(cluster, new String[] { "news" }));
		thread.start();
		// The loop polls until the subscription is active, because Redis pub/sub keeps no messages
		// and an earlier publish would be lost.
		while (!subscriber.isSubscribed()) {
			Thread.sleep(10);
		}
		cluster.publish("news", "to every node");
		// take waits until onMessage has added the entry, and the class-level 60 s timeout stops
		// the test if nothing comes.
		assertEquals("news: to every node", messages.take());
		// Ending the subscription lets the blocked subscribe return, so join finishes.
		subscriber.unsubscribe();
		thread.join();
		cluster.close();
	}
}
