/*
 * For one method, names a class and a method name, and both can be read by reflection at run time.
 */
package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 动态Sql Provider提供构建
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CustomProvider {

    /* sql 动态构建的类: 即static  修饰 */
    Class<?> type();

    /**
     * Because this is empty by default, only type has to be given.
     */
    String methodName() default "";

}
