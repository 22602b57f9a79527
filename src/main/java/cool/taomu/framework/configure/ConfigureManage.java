/*
 * Reads the classpath resource taomu.yml into a ConfigureEntity on the first call and returns that
 * same object on later calls. The method is synchronized, so two threads making the first call at
 * once parse the file only once.
 */
package cool.taomu.framework.configure;

import cool.taomu.framework.configure.entity.ConfigureEntity;
import cool.taomu.framework.inter.IConfigureManage;
import cool.taomu.framework.spi.annotation.Spi;

import java.io.InputStream;

import org.eclipse.xtext.xbase.lib.Exceptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.Constructor;

/**
 * 配置文件管理: 从 classpath 读取 taomu.yml
 */
@Spi(value = "taomu-configure", singleton = true)
public class ConfigureManage implements IConfigureManage<ConfigureEntity> {
	/** 已读取的配置 */
	private ConfigureEntity config;

	/**
	 * 读取配置, 只读一次
	 * @return 配置实体
	 */
	@Override
	public synchronized ConfigureEntity loadConfig() {
		// config also stays null after an empty taomu.yml, because load then returns null, so the
		// next call parses the file again.
		if (config == null) {
			try (InputStream in = ConfigureManage.class.getClassLoader().getResourceAsStream("taomu.yml")) {
				config = new Yaml(new Constructor(ConfigureEntity.class, new LoaderOptions())).load(in);
			} catch (Throwable e) {
				// sneakyThrow lets checked exceptions from reading or closing the stream leave
				// without a throws clause.
				throw Exceptions.sneakyThrow(e);
			}
		}
		return config;
	}
}
