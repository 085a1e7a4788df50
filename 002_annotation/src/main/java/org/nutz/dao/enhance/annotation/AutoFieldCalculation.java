/*
 * Declares a marker for fields or methods that stays visible to reflection at run time and carries
 * only group names.
 */
package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
@Documented
/**
 * 自动计算字段
 *  *   A x (+、-、*、/) B ,
 *   A x (+、-、*、/) c ,
 *  A== B  ,
 *            !=
 *            >,>=
 *            <,<=
 */
public @interface AutoFieldCalculation {

    // A bare string default here means the one-element array {"default"}, so members with no
    // groups listed still fall in one group.
    String[] groups() default "default";
}
