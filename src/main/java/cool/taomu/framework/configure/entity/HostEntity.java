/*
 * One Redis host, an ip and a port, filled by SnakeYAML through the setters.
 */
package cool.taomu.framework.configure.entity;

/**
 * Redis 主机地址
 */
public class HostEntity {
	private String ip;

	private Integer port;

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}
}
