package org.nutz.dao.enhance.registrar.loader;

import org.nutz.boot.AppContext;
import org.nutz.boot.ioc.IocLoaderProvider;
import org.nutz.ioc.IocLoader;

/**
 * 为 NutzBoot 提供 DaoIocLoader，扫描应用所在包下的 Dao
 */
public class NutzBootDaoIocLoader implements IocLoaderProvider {

    /**
     * 以应用所在包创建 DaoIocLoader
     * 
     * @return IOCLoader
     */
    public IocLoader getIocLoader() {
        // Scanning is rooted at the package of the default AppContext, and each call builds a new
        // loader.
        return new DaoIocLoader(AppContext.getDefault().getPackage());
    }

}
