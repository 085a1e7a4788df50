/*
 * Container annotation, kept at runtime on types, that holds an array of DaoScan annotations so
 * one class can declare several scans.
 */
package org.nutz.dao.enhance.registrar.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DaoScan 容器
 * 
 * @see DaoScan
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
public @interface DaoScans {

    DaoScan[] value();

}
