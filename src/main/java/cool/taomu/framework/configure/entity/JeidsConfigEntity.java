/*
 * Holds the jedis section of taomu.yml as a mutable bean. SnakeYAML fills it through the setters
 * by key name, such as clustered, cluster, maxTotal or timeout.
 */
package cool.taomu.framework.configure.entity;

import java.util.List;

/**
 * taomu.yml 中的 jedis 配置
 */
public class JeidsConfigEntity {
	/** 是否使用集群模式 */
	private boolean clustered;

	/** Redis 主机列表 */
	private List<HostEntity> cluster;

	/**
	 * The pool sizes are int fields, so they read 0 when their key is absent, whereas timeout and
	 * maxAttempts stay null.
	 */
	private int maxIdle;

	private int minIdle;

	private int maxTotal;

	/**
	 * Absent keys leave both flags false.
	 */
	private boolean testOnBorrow;

	private boolean testOnReturn;

	/** 没有用户时为 null */
	private String username;

	/** 没有密码时为 null */
	private String password;

	/** 连接和读写超时(毫秒) */
	private Integer timeout;

	/** 集群模式的最大重试次数 */
	private Integer maxAttempts;

	public boolean isClustered() {
		return clustered;
	}

	public void setClustered(boolean clustered) {
		this.clustered = clustered;
	}

	/**
	 * This is null when the cluster key is absent. ConnectionTest puts one host here for a single
	 * node and three for its cluster, and with three hosts JedisConnection gives a JedisCluster
	 * even though clustered is unset.
	 */
	public List<HostEntity> getCluster() {
		return cluster;
	}

	public void setCluster(List<HostEntity> cluster) {
		this.cluster = cluster;
	}

	public int getMaxIdle() {
		return maxIdle;
	}

	public void setMaxIdle(int maxIdle) {
		this.maxIdle = maxIdle;
	}

	public int getMinIdle() {
		return minIdle;
	}

	public void setMinIdle(int minIdle) {
		this.minIdle = minIdle;
	}

	public int getMaxTotal() {
		return maxTotal;
	}

	public void setMaxTotal(int maxTotal) {
		this.maxTotal = maxTotal;
	}

	public boolean isTestOnBorrow() {
		return testOnBorrow;
	}

	public void setTestOnBorrow(boolean testOnBorrow) {
		this.testOnBorrow = testOnBorrow;
	}

	public boolean isTestOnReturn() {
		return testOnReturn;
	}

	public void setTestOnReturn(boolean testOnReturn) {
		this.testOnReturn = testOnReturn;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Integer getMaxAttempts() {
		return maxAttempts;
	}

	public void setMaxAttempts(Integer maxAttempts) {
		this.maxAttempts = maxAttempts;
	}
}
