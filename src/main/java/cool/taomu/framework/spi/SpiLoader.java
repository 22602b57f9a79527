package cool.taomu.framework.spi;

import cool.taomu.framework.spi.annotation.Spi;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * 插件加载器<br>
 * 在 META-INF/services 注册的实现中查找 {@link Spi#value()} 为给定名字的实现,
 * 创建它 ({@link Spi#singleton()} 为 true 时只创建一次) 并注入它的 {@link Spi} 字段
 */
public final class SpiLoader {
	/** 单例, 按实现类保存 */
	private static final Map<Class<?>, Object> SINGLETONS = new HashMap<>();

	private SpiLoader() {
	}

	/**
	 * 加载插件
	 * @param type 插件接口
	 * @param name 插件名字
	 * @return 插件实例, 没有注册该名字的实现时为 null
	 */
	public static synchronized <T> T load(final Class<T> type, final String name) {
		final ServiceLoader.Provider<T> provider = ServiceLoader.load(type).stream()
				.filter(p -> p.type().isAnnotationPresent(Spi.class) && p.type().getAnnotation(Spi.class).value().equals(name))
				.findFirst().orElse(null);
		if (provider == null) {
			return null;
		}
		if (!provider.type().getAnnotation(Spi.class).singleton()) {
			return inject(provider.get());
		}
		Object instance = SINGLETONS.get(provider.type());
		if (instance == null) {
			instance = inject(provider.get());
			SINGLETONS.put(provider.type(), instance);
		}
		return type.cast(instance);
	}

	/**
	 * 为对象中 (及其父类中) 标记了 {@link Spi} 的字段注入插件
	 * @param object 要注入的对象
	 * @return 该对象
	 */
	public static <T> T inject(final T object) {
		try {
			for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass()) {
				for (final Field field : type.getDeclaredFields()) {
					final Spi spi = field.getAnnotation(Spi.class);
					if (spi != null) {
						field.setAccessible(true);
						field.set(object, load(field.getType(), spi.value()));
					}
				}
			}
			return object;
		} catch (Throwable e) {
			throw Exceptions.sneakyThrow(e);
		}
	}
}
