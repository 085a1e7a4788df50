package org.nutz.dao.enhance.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.sql.Types;

/**
 *
 *   调用存储过程,目前只给了mysql的数据库使用样例
 *
 * @Dao
 * interface MytestDao{
 *      @CallStoredProcedure(value = "proc_getUser({arg0},{arg1})", out = { @Out(name = "user",jdbcType = Types.VARCHAR) })
 *      Map<String,Object> procGetUser(String key,String key2) ;
 * }
 *
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface CallStoredProcedure {
    /**
     * 存储过程的sql
     *      例如:存储过程   proc_getUser(User user,)
     *                      proc_getUser('aa','12qwe',@user)
     *
     * @return
     */
    String value();

    /**
     * Empty by default, so no OUT parameter is declared unless one is listed here.
     */
    Out[] out() default {};

    /**
     * Used only as an element of out(); it declares no retention or target of its own.
     */
    @interface Out {
        String name();
        /**
         * Holds a java.sql.Types constant, VARCHAR when omitted.
         */
        int jdbcType() default Types.VARCHAR;
    }
}
