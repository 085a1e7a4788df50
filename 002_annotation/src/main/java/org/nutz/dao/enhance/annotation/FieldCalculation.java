package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动计算字段
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.METHOD, ElementType.FIELD })
@Documented
public @interface FieldCalculation {
    /**
     * 计算表达式。由el实现，可使用自定义函数
     * ${a*b} , ${a*2} , ${current_datatime-5} , ${收入-支出} , ${sum(map(a,b),map(a,$c))}
     * 直接引用属性名称，实体转化成map后取值
     * 集合引用  ${sum(map(a,b),map(a,$c))}  --- 使用时,在需要的方法内增加    importStaticSpELArray(Fun.class);就可以了
     *    对象属性 :  ${buy.payTime.time-100}
     * 1.取当前时间 current_datatime   , 当前时间戳 current_millisecond
     */
    String expression();

    /**
     * sql 条件表达式，spel实现
     * #{SpelVar.name!=null} 变量名为实体的属性名,直接使用
     */
    String conditionExpression() default "";
    /**
     * 排序
     */
    int order() default 0;

    // Empty by default, unlike the groups of AutoFieldCalculation. Only expression() lacks a
    // default and must always be given; when omitted, order() is 0 and conditionExpression() is
    // empty.
    String[]     groups() default {};

    /**
     * Optional[xxxx]  自动去除
     */
    boolean ignoreOptionalWrapper() default true ;

}
