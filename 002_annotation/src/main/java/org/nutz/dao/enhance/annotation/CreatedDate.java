package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 *  创建时间
 *    1.默认null时生效
 *    2.修改时候不生效
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Documented
public @interface CreatedDate {

    /**字段赋值null时生效*/
    boolean nullEffective() default true ;
}
