/*
 * Marker for fields or methods that stays visible at run time and holds one flag.
 */
package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Here nullEffective defaults to false, the opposite of CreatedBy and CreatedDate in this package.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
@Documented
public @interface LastModifiedBy {
    /**字段赋值null时生效*/
    boolean nullEffective() default false ;
}
