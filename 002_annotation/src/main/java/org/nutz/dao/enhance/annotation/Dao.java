/*
 * Marker for types that stays visible at run time and carries an optional name.
 */
package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The TYPE target accepts classes, interfaces, enums and annotation types.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Dao {
    /**
     *  dao的 bean的 名字
     */
    String name() default "";

}
