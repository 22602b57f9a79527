package cool.taomu.framework.inter;

/**
 * 配置文件管理
 * @param <T> 配置实体
 */
public interface IConfigureManage<T> {
	T loadConfig();
}
