/*
 * Method marker with a required value string and an optional loopFor, the same members Delete has.
 */
package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Update {
    String value();

    /**
     * The empty default makes loopFor optional.
     */
    String loopFor() default "";
}
