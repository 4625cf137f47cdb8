/*
 * Member-less marker for methods. It is kept at runtime, so reflection can detect it.
 */
package com.lanrato.riversdk.annotation.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD) // 只用于修饰method
@Retention(RetentionPolicy.RUNTIME) // 只要在运行期间保留该注解
public @interface MethodOnly {
}
