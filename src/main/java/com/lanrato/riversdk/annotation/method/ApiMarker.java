/*
 * Member-less marker for methods and types. It is kept in class files but is not visible to
 * runtime reflection.
 */
package com.lanrato.riversdk.annotation.method;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface ApiMarker {
}
