package org.postgresql.jdbc.alt.proxy.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method name with its parameter types.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({})
public @interface Signature {
    String name();

    Class<?>[] args() default {};
}
