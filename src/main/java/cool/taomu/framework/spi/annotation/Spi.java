/*
 * A runtime annotation read by SpiLoader. On a class it names an implementation, and on a field it
 * names the implementation to inject.
 */
package cool.taomu.framework.spi.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在类上: 实现的名字; 在字段上: 要注入的实现的名字
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface Spi {
	String value();

	/** 为 true 时只创建一个实例 */
	boolean singleton() default false;
}
