package cool.taomu.framework.configure.entity;

/**
 * 配置文件 taomu.yml 的根节点
 */
public class ConfigureEntity {
	/** jedis 配置, 没有 jedis 节点时为 null */
	private JeidsConfigEntity jedis;

	public JeidsConfigEntity getJedis() {
		return jedis;
	}

	public void setJedis(JeidsConfigEntity jedis) {
		this.jedis = jedis;
	}
}
