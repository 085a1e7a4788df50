/*
 * Builds a DaoProperties from configuration read through a PropertiesProxy. It copies eight
 * boolean switches under the nutzdao.enhance prefix and one integer varchar width, then rejects a
 * width that is not positive.
 */
package org.nutz.dao.enhance.registrar.util;

import org.nutz.dao.enhance.config.DaoProperties;
import org.nutz.dao.util.Daos;
import org.nutz.ioc.impl.PropertiesProxy;

public class DaoPropertiesUtil {

    /**
     * 将 PropertiesProxy 转换为 DaoProperties
     * 
     * @param pp
     *            配置
     * 
     * @return DaoProperties
     */
    public static DaoProperties toDaoProperties(PropertiesProxy pp) {
        // Each call creates a new object, and nothing is cached or shared between calls.
        DaoProperties dp = new DaoProperties();

        // Each key feeds the setter of the same name, so a new option needs both a key line here
        // and a matching DaoProperties setter.
        dp.setEnableDdl(pp.getBoolean("nutzdao.enhance.enableDdl"));
        dp.setMigrationAdd(pp.getBoolean("nutzdao.enhance.migrationAdd"));
        dp.setMigrationDel(pp.getBoolean("nutzdao.enhance.migrationDel"));
        dp.setMigrationCheckIndex(pp.getBoolean("nutzdao.enhance.migrationCheckIndex"));
        dp.setCheckColumnNameKeyword(pp.getBoolean("nutzdao.enhance.checkColumnNameKeyword"));
        dp.setForceWrapColumnName(pp.getBoolean("nutzdao.enhance.forceWrapColumnName"));
        dp.setForceUpperColumnName(pp.getBoolean("nutzdao.enhance.forceUpperColumnName"));
        dp.setForceHumpColumnName(pp.getBoolean("nutzdao.enhance.forceHumpColumnName"));
        dp.setDefaultVarcharWidth(pp.getInt("nutzdao.enhance.defaultVarcharWidth", Daos.DEFAULT_VARCHAR_WIDTH));

        // Only the width is checked: unset, it is nutz's default width (128); zero or negative
        // throws and stops conversion.
        if (dp.getDefaultVarcharWidth() <= 0)
            throw new RuntimeException(String.format("defaultVarcharWidth = [%s] 参数不正确!!", dp.getDefaultVarcharWidth()));

        // Reached only with a width of at least 1, for example 255 taken from configuration.
        return dp;
    }

}
