package com.lanrato.riversdk.annotation.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法装饰类
 */
@Target(ElementType.METHOD) // 只用于修饰method
@Retention(RetentionPolicy.RUNTIME) // 只要在运行期间保留该注解
public @interface MethodDescriptor {
    /**
     * 方法所属的类别
     */
    String category()  default "";

    /**
     * 方法名称
     */
    String action()  default "";

    /**
     * 该方法参数，以Json格式填写
     */
    String params() default "{}";
}
