package com.avast.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the maker's com.avast.jmx library, which can't be had here: marks a field or a
 * getter that MyDynamicBean exposes as an attribute.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface JMXProperty {

    String name() default "";

    boolean setable() default false;
}
