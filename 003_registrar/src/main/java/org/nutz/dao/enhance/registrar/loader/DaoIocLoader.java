/*
 * The constructor scans the package once and keeps each interface carrying the enhance @Dao
 * annotation under its bean name. load describes that bean as an IocObject built by the static
 * factory create. Its arguments are the interface class and the Ioc object named dao. create then
 * wraps them in a JDK proxy handled by DaoProxy.
 */
package org.nutz.dao.enhance.registrar.loader;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

import org.nutz.dao.Dao;
import org.nutz.ioc.IocLoader;
import org.nutz.ioc.IocLoading;
import org.nutz.ioc.ObjectLoadException;
import org.nutz.ioc.meta.IocObject;
import org.nutz.ioc.meta.IocValue;
import org.nutz.lang.Strings;
import org.nutz.resource.Scans;

/**
 * 把包(及其子包)下注解了 @Dao 的接口作为 Ioc bean 提供, bean 是运行注解 SQL 的代理
 */
public class DaoIocLoader implements IocLoader {

    /**
     * Insertion order gives getName the scan order. When two interfaces share a bean name, only
     * the later class is kept.
     */
    private final Map<String, Class<?>> daos = new LinkedHashMap<String, Class<?>>();

    public DaoIocLoader(String packageName) {
        for (Class<?> klass : Scans.me().scanPackage(packageName)) {
            org.nutz.dao.enhance.annotation.Dao dao = klass.getAnnotation(org.nutz.dao.enhance.annotation.Dao.class);
            if (klass.isInterface() && dao != null) {
                // bean 名: Dao.name(), 为空时是首字母小写的接口名
                daos.put(Strings.isBlank(dao.name()) ? Strings.lowerFirst(klass.getSimpleName()) : dao.name(), klass);
            }
        }
    }

    public String[] getName() {
        return daos.keySet().toArray(new String[daos.size()]);
    }

    public boolean has(String name) {
        return daos.containsKey(name);
    }

    /**
     * An unknown name fails with ObjectLoadException instead of returning null.
     */
    public IocObject load(IocLoading loading, String name) throws ObjectLoadException {
        Class<?> type = daos.get(name);
        if (type == null) {
            throw new ObjectLoadException("No @Dao interface named " + name);
        }
        IocObject iobj = new IocObject();
        iobj.setType(type);
        // 代理由 create 生成, 运行在应用的 dao bean 上
        iobj.setFactory(DaoIocLoader.class.getName() + "#create");
        // The argument order must match create(Class, Dao): a plain value first, then a reference.
        iobj.addArg(new IocValue(IocValue.TYPE_NORMAL, type));
        iobj.addArg(new IocValue(IocValue.TYPE_REFER, "dao"));
        return iobj;
    }

    public static Object create(Class<?> type, Dao dao) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new DaoProxy(type, dao));
    }
}
