/*
 * Runs a Redis subscription as a Runnable. run calls init to load the configuration and build a
 * JedisConnection, then passes the client from getConnection and the constructor's topics to
 * subscribe. That method dispatches on the client's runtime type to the matching _subscribe
 * overload, and each overload registers this object as the listener.
 */
package cool.taomu.framework.client.jedis;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.spi.annotation.Spi;

import java.util.Arrays;

import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;
import redis.clients.jedis.UnifiedJedis;

/**
 * Listens to the given channels; a subclass handles the messages in onMessage, and unsubscribe()
 * ends the subscription.
 */
public class Subscriber extends JedisPubSub implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(Subscriber.class);
	/**
	 * init builds a connection only when this field is non-null.
	 */
	@Spi(value = "taomu-configure", singleton = true)
	private IConfigureManage<ConfigureEntity> config;
	private JedisConnection connection;
	private final String[] topics;
	
	/**
	 * The channels that run subscribes to.
	 */
	public Subscriber(final String... topics) {
		this.topics = topics;
	}
	
	/**
	 * Each call loads the configuration again and replaces connection with a new JedisConnection.
	 * When config is unset it returns null and leaves connection unchanged.
	 */
	public synchronized JedisConnection init() {
		if (this.config != null) {
			ConfigureEntity conf = this.config.loadConfig();
			this.connection = new JedisConnection(conf);
			return this.connection;
		}
		return null;
	}
	
	protected void _subscribe(final UnifiedJedis client, final String... topics) {
		// The subscribe call below blocks the calling thread until the listener is unsubscribed.
		Subscriber.LOG.info("订阅：{}", IterableExtensions.<String>toList(((Iterable<String>) Conversions.doWrapArray(topics))));
		client.subscribe(this, topics);
	}
	
	protected void _subscribe(final Jedis client, final String... topics) {
		Subscriber.LOG.info("订阅：{}", IterableExtensions.<String>toList(((Iterable<String>) Conversions.doWrapArray(topics))));
		client.subscribe(this, topics);
	}
	
	@Override
	public void run() {
		this.init();
		// If init returned null, connection is null here and this line throws.
		this.subscribe(this.connection.getConnection(), this.topics);
	}
	
	public void subscribe(final Object client, final String[] topics) {
		// A cluster client takes the UnifiedJedis branch, and a Jedis borrowed from the pool takes
		// the second branch.
		if (client instanceof UnifiedJedis) {
			this._subscribe(((UnifiedJedis)client), topics);
			return;
		} else if (client instanceof Jedis) {
			this._subscribe(((Jedis)client), topics);
			return;
		} else {
			// Any other type ends here, and so does a null client, since instanceof is false for
			// null.
			throw new IllegalArgumentException("Unhandled parameter types: " + Arrays.<Object>asList(client, topics).toString());
		}
	}
}
