/*
 * Stores Serializable values in Redis as strings, offering plain key/value, FIFO queue and set
 * operations over one lazily created connection. Every public data method goes through execute,
 * which asks getJedis for a connection; getJedis builds either a JedisCluster or a JedisPool on
 * first use, according to the clustered flag in the loaded configuration. Values are written as
 * Java serialization bytes passed through the project's Base64 class, and reads reverse that path.
 * The cluster and pool fields are shared by all callers; getJedis is synchronized so only one
 * initialisation runs.
 */
package cool.taomu.framework.cache.jedis;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.configure.entity.JeidsConfigEntity;
import cool.taomu.framework.crypto.Base64;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.inter.cache.ICache;
import cool.taomu.framework.inter.cache.IQueueCache;
import cool.taomu.framework.inter.cache.ISetCache;
import cool.taomu.framework.spi.annotation.Spi;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.eclipse.xtext.xbase.lib.Conversions;
import org.eclipse.xtext.xbase.lib.Exceptions;
import org.eclipse.xtext.xbase.lib.IterableExtensions;
import org.eclipse.xtext.xbase.lib.StringExtensions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Connection;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.commands.JedisCommands;

/**
 * jedis 连接对象<br>
 * 根据 {@link JeidsConfigEntity#isClustered()} 选择集群连接<br>
 * 或者使用 当前连接池
 */
@Spi(value = "net_cache", singleton = true)
public class JedisUtils implements AutoCloseable
	,ICache<String, Serializable>
	,ISetCache<String,Serializable>
	,IQueueCache<String, Serializable>
{
	/** 日志对象 */
	private static final Logger LOG = LoggerFactory.getLogger(JedisUtils.class);

	/** 集群连接 */
	private JedisCluster cluster = null;

	/** jeids 连接池 */
	private JedisPool pool = null;

	/** 配置文件管理 */
	@Spi(value = "taomu-configure",singleton = true)
	private IConfigureManage<ConfigureEntity> config;

	/**
	 * 初始化连接池方式连接
	 * @return 当前连接池对象
	 */
	private JedisPool initJedisPool(){
		// The configuration is loaded here again, so it reflects whatever loadConfig returns at
		// the moment of first connection.
		final ConfigureEntity config = this.config.loadConfig();

		// 常规连接模式
		final JeidsConfigEntity jedisConfig = config.getJedis();
		if(jedisConfig != null){
			// 不使用集群模式
			final GenericObjectPoolConfig<Jedis> gopc = new GenericObjectPoolConfig<>();
			gopc.setMaxIdle(config.getJedis().getMaxIdle());
			gopc.setMinIdle(config.getJedis().getMinIdle());
			gopc.setMaxTotal(config.getJedis().getMaxTotal());
			gopc.setTestOnBorrow(config.getJedis().isTestOnBorrow());
			gopc.setTestOnReturn(config.getJedis().isTestOnReturn());

			final String password = config.getJedis().getPassword();
			final String user = config.getJedis().getUsername();

			// A HashSet is used here, but only one entry reaches the pool; which one depends on
			// the set's iteration order when several hosts are listed.
			final Set<HostAndPort> hostAndPort = new HashSet<>();

			final Integer timeout = config.getJedis().getTimeout();
			config.getJedis().getCluster().forEach(host -> {
				LOG.info("创建Redis连接: {}:{}",host.getIp(),host.getPort());
				final String ip = host.getIp();
				final Integer port = host.getPort();

				final HostAndPort entry = new HostAndPort(ip,port);
				hostAndPort.add(entry);
			});

			// The pool constructor depends on which credentials exist; a username given without a
			// password matches no branch and leaves pool null, so getJedis then throws.
			if(user == null){
				if(password == null){
					// An empty host list makes the index 0 lookup throw
					// ArrayIndexOutOfBoundsException, which getJedis passes on to the caller.
					pool = new JedisPool(gopc, hostAndPort.toArray(new HostAndPort[0])[0].getHost(), hostAndPort.toArray(new HostAndPort[0])[0].getPort());
				}else{
					pool = new JedisPool(gopc, hostAndPort.toArray(new HostAndPort[0])[0].getHost(), hostAndPort.toArray(new HostAndPort[0])[0].getPort(), timeout, password);
				}
			}else if(user != null && password != null) {
				pool = new JedisPool(gopc, hostAndPort.toArray(new HostAndPort[0])[0].getHost(), hostAndPort.toArray(new HostAndPort[0])[0].getPort(), timeout, user, password);
			}
		}
		return pool;
	}

	/**
	 * 初始化 jedis 集群连接方式
	 * @return 当前连接池对象
	 */
	private JedisPool initJedisCluster(){
		final ConfigureEntity config = this.config.loadConfig();

		final JeidsConfigEntity jedisConfig = config.getJedis();
		if(jedisConfig != null){
			try{
				final GenericObjectPoolConfig<Connection> gopc = new GenericObjectPoolConfig<>();
				gopc.setMaxIdle(config.getJedis().getMaxIdle());
				gopc.setMinIdle(config.getJedis().getMinIdle());
				gopc.setMaxTotal(config.getJedis().getMaxTotal());
				gopc.setTestOnBorrow(config.getJedis().isTestOnBorrow());
				gopc.setTestOnReturn(config.getJedis().isTestOnReturn());

				final Set<HostAndPort> hostAndPort = new HashSet<>();
				config.getJedis().getCluster().forEach(host -> {
					LOG.info("创建Redis连接: {}:{}",host.getIp(),host.getPort());
					final String ip = host.getIp();
					final Integer port = host.getPort();

					final HostAndPort entry = new HostAndPort(ip,port);
					hostAndPort.add(entry);
				});
				// The one timeout value is passed as both the connection timeout and the socket
				// timeout of the cluster client.
				final Integer timeout = config.getJedis().getTimeout();
				final Integer maxAttempts = config.getJedis().getMaxAttempts();
				final String password = config.getJedis().getPassword();
				final String user = config.getJedis().getUsername();
				if(user == null){
					if(password == null){
						cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, gopc);
					}else{
						cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, password, gopc);
					}
				}else if(user != null && password != null){
					cluster = new JedisCluster(hostAndPort, timeout, timeout, maxAttempts, user, password, null, gopc);
				}

				// 添加退出事件
				final Runtime runtime = Runtime.getRuntime();
				// The hook reads the cluster field when the JVM exits, not now, so it closes
				// whatever cluster is held at shutdown; one hook is added per successful call.
				runtime.addShutdownHook(new Thread() {
					@Override
					public void run() {
						if(cluster != null){
							LOG.info("addShutdownHook 关闭了 Redis");
							cluster.close();
						}
					}
				});
			}catch (Exception e){
				// On any failure both fields are closed and reset to null, so the next getJedis
				// call retries initialisation instead of using a half-built client.
				if (cluster != null) {
					LOG.info("关闭了 Redis");
					cluster.close();
				}
				if (pool != null) {
					LOG.info("关闭了 Redis");
					pool.close();
				}
				LOG.error("创建Redis失败", e);
				cluster = null;
				pool = null;
			}
		}

		return pool;
	}

	/**
	 * 获取 jedis 连接
	 * @return jedis对象
	 */
	public synchronized JedisCommands getJedis(){
		try{
			// Initialisation runs only while neither connection exists; once either field is set,
			// later calls skip straight to returning it.
			if(this.config.loadConfig().getJedis() != null && pool == null && cluster == null){
				LOG.info("Jedis 链接初始化");
				final boolean clustered = this.config.loadConfig().getJedis().isClustered();
				if(clustered){
					initJedisCluster();
				}else{
					initJedisPool();
				}
			}
			// The cluster takes priority and the same shared instance is returned to every caller,
			// while pool mode hands out a separate borrowed Jedis per call.
			if(cluster != null){
				return this.cluster;
			}else if(pool != null){
				return this.pool.getResource();
			}else{
				// Reached when the configuration has no jedis section or initialisation left both
				// fields null; sneakyThrow rethrows it unchanged.
				throw new NullPointerException("jedis connection error");
			}
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	/**
	 * 用一个 jedis 连接执行命令, 连接池模式下用完后归还连接
	 * @param command 要执行的命令
	 * @return 命令的结果
	 */
	private <R> R execute(final Function<JedisCommands, R> command){
		// Borrowing happens before the try block, so a failed getJedis has nothing to release.
		final JedisCommands jedis = this.getJedis();
		try{
			return command.apply(jedis);
		}finally{
			// Only pooled Jedis instances are closed, which returns them to the pool; the shared
			// JedisCluster must stay open for other callers.
			if(jedis instanceof Jedis){
				((Jedis)jedis).close();
			}
		}
	}

	/**
	 * 关闭资源
	 * @throws Exception 异常
	 */
	@Override
	public void close() throws Exception {
		// Only the pool is released here; the cluster is closed by the shutdown hook.
		if(pool != null){
			pool.close();
		}
	}

	/**
	 * 清空缓存数据
	 */
	public void clear()
	{
		LOG.debug("清空Redis数据");
		// flushDB is not declared on JedisCommands, so the concrete type is chosen by cast;
		// anything other than Jedis is assumed to be a JedisCluster.
		this.execute(jedis -> jedis instanceof Jedis ? ((Jedis)jedis).flushDB() : ((JedisCluster)jedis).flushDB());
	}

	/**
	 * 存入缓存
	 * @param key 缓存key
	 * @param value 缓存数据
	 */
	@Override
	public void put(String key, Serializable value) {
		// The encoding exception from the String constructor is checked, so sneakyThrow rethrows
		// it without declaring it.
		try {
			LOG.debug("向Redis中添加{}数据",key);

			// java Object -> binary
			final byte[] serialize = SerializationUtils.serialize(value);
			// binary -> Base64
			String encodedString = new String(new Base64(serialize).encode(), "UTF-8");

			// store to redis
			this.execute(jedis -> jedis.set(key, encodedString));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	/**
	 * 获取缓存
	 * @param key 缓存数据key
	 * @return 缓存的对象实例
	 */
	@Override
	public Serializable get(String key)
	{
		LOG.debug("从Redis中获取{}数据",key);
		String result = this.execute(jedis -> jedis.get(key));
		// A missing key comes back from Redis as null and yields null here, the same as an empty
		// stored string.
		if (!StringExtensions.isNullOrEmpty(result)) {
			byte[] bytes = result.getBytes();
			Base64 b64 = new Base64(bytes);
			final byte[] base64 = b64.decode();
			// The decoded bytes are wrapped as an Iterable only to test for emptiness; empty
			// output also returns null rather than failing deserialization.
			if (!IterableExtensions.isNullOrEmpty((Iterable<Byte>)Conversions.doWrapArray(base64))) {
				// binary -> java object
				Serializable deserialize = SerializationUtils.deserialize(base64);
				return deserialize;
			}
		}
		return null;
	}

	/**
	 * 删除缓存
	 * @param key 缓存数据key
	 */
	@Override
	public void remove(String key)
	{
		LOG.debug("从Redis中移出{}数据",key);
		execute(jedis -> jedis.del(key));
	}

	@Override
	public Serializable qpop(String key)
	{
		// rpop takes from the tail, while qpush adds with lpush at the head, so the first value
		// pushed is the first popped.
		String result = this.execute(jedis -> jedis.rpop(key));
		if (!StringExtensions.isNullOrEmpty(result)) {
			byte[] bytes = result.getBytes();
			Base64 b64 = new Base64(bytes);
			final byte[] base64 = b64.decode();
			if (!IterableExtensions.isNullOrEmpty((Iterable<Byte>)Conversions.doWrapArray(base64))) {
				// binary -> java object
				Serializable deserialize = SerializationUtils.deserialize(base64);
				return deserialize;
			}
		}
		return null;
	}

	@Override
	public void qpush(String key, Serializable value)
	{
		try {
			// java Object -> binary
			final byte[] serialize = SerializationUtils.serialize(value);
			// store to redis
			final String encodedString = new String(new Base64(serialize).encode(), "UTF-8");
			this.execute(jedis -> jedis.lpush(key, encodedString));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public void sadd(String key, Serializable value){
		try {
			// java Object -> binary
			final byte[] serialize = SerializationUtils.serialize(value);
			// store to redis
			final String encodedString = new String(new Base64(serialize).encode(), "UTF-8");
			this.execute(jedis -> jedis.sadd(key, encodedString));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

	@Override
	public Set<Serializable> sget(String key){
		final Set<String> results = this.execute(jedis -> jedis.smembers(key));
		// An empty or absent set returns null, not an empty set, so callers must check for null.
		if (!IterableExtensions.isNullOrEmpty(results)) {
			HashSet<Serializable> _set = new HashSet<>();
			results.forEach(result -> {
				byte[] bytes = result.getBytes();
				Base64 b64 = new Base64(bytes);
				final byte[] base64 = b64.decode();
				// Members whose decoding produces no bytes are skipped silently, so the result may
				// have fewer elements than the Redis set.
				if (!IterableExtensions.isNullOrEmpty((Iterable<Byte>)Conversions.doWrapArray(base64))) {
					// binary -> java object
					Serializable deserialize = SerializationUtils.deserialize(base64);
					_set.add(deserialize);
				}
			});
			return _set;
		}
		return null;
	}

	@Override
	public void sremove(String key, Serializable value){
		// srem compares stored strings, so a member is removed only when the value serializes to
		// exactly the same bytes it had when added with sadd.
		try {
			final byte[] serialize = SerializationUtils.serialize(value);
			final String encodedString = new String(new Base64(serialize).encode(), "UTF-8");
			this.execute(jedis -> jedis.srem(key, encodedString));
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}

}
