/*
 * Builds a Redis client from the jedis section of a ConfigureEntity and hands it out through
 * getConnection. The constructor picks the mode from the number of configured hosts: more than one
 * creates a shared JedisCluster in the cluster field, otherwise a JedisPool in the pool field is
 * built from the first host. Both init methods apply the same pool limits and choose a client
 * constructor from which of username and password are set. At most one of the two fields is
 * non-null afterwards, and getConnection checks cluster before pool.
 */
package cool.taomu.framework.client.jedis;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.configure.entity.HostEntity;
import cool.taomu.framework.configure.entity.JeidsConfigEntity;

import java.util.HashSet;
import java.util.Objects;

import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;

public class JedisConnection implements AutoCloseable {
	private static final Logger LOG = LoggerFactory.getLogger(JedisConnection.class);
	/**
	 * Set only by initJedisCluster, and closed by that method's shutdown hook or by its failure
	 * handling.
	 */
	private JedisCluster cluster = null;
	/**
	 * Set only by initJedisPool, and released through close().
	 */
	private JedisPool pool = null;
	
	public JedisConnection(final ConfigureEntity config) {
		final JeidsConfigEntity jedis = config.getJedis();
		// With no jedis section neither field is set, so a later getConnection throws.
		final boolean hasJedis = !Objects.isNull(jedis);
		if (hasJedis) {
			final int clusterSize = config.getJedis().getCluster().size();
			// Example: two hosts in the cluster list give cluster mode, while a single host gives
			// pool mode.
			final boolean clustered = clusterSize > 1;
			if (clustered) {
				this.initJedisCluster(config);
			} else {
				this.initJedisPool(config);
			}
		}
	}
	
	@Override
	public void close() throws Exception {
		// Only the pool is closed here; a cluster client is closed by the shutdown hook that
		// initJedisCluster registers.
		if (Objects.nonNull(this.pool)) {
			this.pool.close();
		}
	}
	
	/**
	 * Cluster mode returns the shared cluster client on every call. Pool mode borrows a fresh
	 * Jedis from the pool, which the caller must close to return it. Failures are rethrown
	 * unchecked.
	 */
	public Object getConnection() {
		try {
			if (this.cluster != null) {
				return this.cluster;
			} else {
				if (this.pool != null) {
					return this.pool.getResource();
				} else {
					// Reached when the config had no jedis section, when the credentials matched
					// no client constructor, or when cluster creation failed and reset both
					// fields.
					throw new NullPointerException("jedis connection error");
				}
			}
		} catch (final Throwable _e) {
			throw Exceptions.sneakyThrow(_e);
		}
	}
	
	private JedisPool initJedisPool(final ConfigureEntity config) {
		JedisPool _xblockexpression = null;
		{
			// Pool limits and the borrow and return tests come straight from the jedis config;
			// initJedisCluster applies the same settings.
			final GenericObjectPoolConfig<Jedis> gopc = new GenericObjectPoolConfig<Jedis>();
			gopc.setMaxIdle(config.getJedis().getMaxIdle());
			gopc.setMinIdle(config.getJedis().getMinIdle());
			gopc.setMaxTotal(config.getJedis().getMaxTotal());
			gopc.setTestOnBorrow(config.getJedis().isTestOnBorrow());
			gopc.setTestOnReturn(config.getJedis().isTestOnReturn());
			final String password = config.getJedis().getPassword();
			final String user = config.getJedis().getUsername();
			JedisPool _switchResult = null;
			// The set drops duplicate host entries, and its iteration order decides which element
			// index 0 below is; with a single configured host that is the host itself.
			final HashSet<HostAndPort> hostAndPort = new HashSet<HostAndPort>();
			final Integer timeout = config.getJedis().getTimeout();
			config.getJedis().getCluster().forEach((HostEntity host) -> {
				JedisConnection.LOG.info("创建Redis连接: {}:{}", host.getIp(), host.getPort());
				final String _ip = host.getIp();
				final Integer _port = host.getPort();
				final HostAndPort hostPort = new HostAndPort(_ip, _port);
				hostAndPort.add(hostPort);
			});
			// Credential cases: 1 means no username, 2 means both username and password, 3 means a
			// username without a password.
			int _switchValue = 0;
			if (Objects.isNull(user)) {
				_switchValue = 1;
			} else {
				if (Objects.nonNull(user) && Objects.nonNull(password)) {
					_switchValue = 2;
				} else {
					_switchValue = 3;
				}
			}
			switch (_switchValue) {
				case 1:
					int _switchValue_1 = 0;
					// Without a username, the password alone decides between an unauthenticated
					// pool and password authentication.
					if (Objects.isNull(password)) {
						_switchValue_1 = 1;
					} else {
						_switchValue_1 = 2;
					}
					switch (_switchValue_1) {
						case 1:
							final String _host = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost();
							final int _port = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort();
							final JedisPool client = new JedisPool(gopc, _host, _port);
							this.pool = client;
							_switchResult = client;
							break;
						default:
							final String _host_1 = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost();
							final int _port_1 = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort();
							// timeout is unboxed here, so it must be set whenever a password is
							// configured.
							final JedisPool clientPass = new JedisPool(gopc, _host_1, _port_1, (timeout).intValue(), password);
							this.pool = clientPass;
							_switchResult = clientPass;
							break;
					}
					break;
				case 2:
					final String _host_2 = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getHost();
					final int _port_2 = ((HostAndPort[]) Conversions.unwrapArray(hostAndPort, HostAndPort.class))[0].getPort();
					final JedisPool userClient = new JedisPool(gopc, _host_2, _port_2, (timeout).intValue(), user, password);
					this.pool = userClient;
					_switchResult = userClient;
					break;
				// A username without a password matches no constructor, so pool stays null and
				// null is returned.
				default:
					_switchResult = null;
					break;
			}
			_xblockexpression = _switchResult;
		}
		return _xblockexpression;
	}
	
	private JedisPool initJedisCluster(final ConfigureEntity config) {
		JedisPool _xblockexpression = null;
		{
			JedisPool returned = null;
			try {
				// Cluster pools hold Connection objects rather than Jedis, but take the same
				// limits as the single-node pool.
				final GenericObjectPoolConfig<Connection> gopc = new GenericObjectPoolConfig<Connection>();
				gopc.setMaxIdle(config.getJedis().getMaxIdle());
				gopc.setMinIdle(config.getJedis().getMinIdle());
				gopc.setMaxTotal(config.getJedis().getMaxTotal());
				gopc.setTestOnBorrow(config.getJedis().isTestOnBorrow());
				gopc.setTestOnReturn(config.getJedis().isTestOnReturn());
				final HashSet<HostAndPort> hostAndPort = new HashSet<HostAndPort>();
				config.getJedis().getCluster().forEach((HostEntity host) -> {
					JedisConnection.LOG.info("创建Redis连接: {}:{}", host.getIp(), host.getPort());
					final String _ip = host.getIp();
					final Integer _port = host.getPort();
					final HostAndPort hostPort = new HostAndPort(_ip, _port);
					hostAndPort.add(hostPort);
				});
				// timeout serves as both the connection and the socket timeout below, and it is
				// unboxed along with maxAttempts, so both must be set.
				final Integer timeout = config.getJedis().getTimeout();
				final Integer maxAttempts = config.getJedis().getMaxAttempts();
				final String password = config.getJedis().getPassword();
				final String user = config.getJedis().getUsername();
				// Same credential cases as in initJedisPool; a username without a password matches
				// no case and leaves cluster null.
				int _switchValue = 0;
				if (Objects.isNull(user)) {
					_switchValue = 1;
				} else {
					if (Objects.nonNull(user) && Objects.nonNull(password)) {
						_switchValue = 2;
					} else {
						_switchValue = 3;
					}
				}
				switch (_switchValue) {
					case 1:
						int _switchValue_1 = 0;
						if (Objects.isNull(password)) {
							_switchValue_1 = 1;
						} else {
							_switchValue_1 = 2;
						}
						switch (_switchValue_1) {
							case 1:
								this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, gopc);
								break;
							default:
								this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, password, gopc);
								break;
						}
						break;
					case 2:
						// The null argument is the client name.
						this.cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, user, password, null, gopc);
						break;
				}
				// Registered only after the switch completes without an exception; at JVM shutdown
				// it closes the cluster client, and it does nothing if no client was created.
				Runtime.getRuntime().addShutdownHook(new Thread() {
					@Override
					public void run() {
						if (Objects.nonNull(JedisConnection.this.cluster)) {
							JedisConnection.LOG.info("addShutdownHook 关闭了 Redis");
							JedisConnection.this.cluster.close();
						}
					}
				});
			} catch (final Throwable _t) {
				// An Exception closes whatever was created, is logged, and leaves both fields null
				// so that getConnection fails later; other throwables propagate unchecked.
				if (_t instanceof Exception) {
					final Exception e = (Exception)_t;
					if (Objects.nonNull(this.cluster)) {
						JedisConnection.LOG.info("关闭了 Redis");
						this.cluster.close();
					}
					if (Objects.nonNull(this.pool)) {
						JedisConnection.LOG.info("关闭了 Redis");
						this.pool.close();
					}
					JedisConnection.LOG.error("创建Redis失败", e);
					this.cluster = null;
					this.pool = null;
				} else {
					throw Exceptions.sneakyThrow(_t);
				}
			}
			// returned is never assigned, so this method yields null, and callers rely on the
			// cluster field instead.
			_xblockexpression = returned;
		}
		return _xblockexpression;
	}
}
