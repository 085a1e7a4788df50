/*
 * Holds the settings of the Dao enhancement as a plain bean. It has flags for DDL, for migration
 * adding, deleting and index checking, for column name keyword checks, and for forcing wrapped,
 * upper or hump column names, plus a default varchar width. Every field has only a getter and a
 * setter with no checks, so a flag reads false and the width reads 0 until it is set.
 */
package org.nutz.dao.enhance.config;

/**
 * Dao 增强的配置项
 */
public class DaoProperties {

    private boolean enableDdl;

    private boolean migrationAdd;

    private boolean migrationDel;

    private boolean migrationCheckIndex;

    private boolean checkColumnNameKeyword;

    private boolean forceWrapColumnName;

    private boolean forceUpperColumnName;

    private boolean forceHumpColumnName;

    /**
     * Any int is stored here, including 0 or negative values, and 0 is what callers read when
     * nothing was set.
     */
    private int defaultVarcharWidth;

    public boolean isEnableDdl() {
        return enableDdl;
    }

    public void setEnableDdl(boolean enableDdl) {
        this.enableDdl = enableDdl;
    }

    public boolean isMigrationAdd() {
        return migrationAdd;
    }

    public void setMigrationAdd(boolean migrationAdd) {
        this.migrationAdd = migrationAdd;
    }

    public boolean isMigrationDel() {
        return migrationDel;
    }

    public void setMigrationDel(boolean migrationDel) {
        this.migrationDel = migrationDel;
    }

    public boolean isMigrationCheckIndex() {
        return migrationCheckIndex;
    }

    public void setMigrationCheckIndex(boolean migrationCheckIndex) {
        this.migrationCheckIndex = migrationCheckIndex;
    }

    public boolean isCheckColumnNameKeyword() {
        return checkColumnNameKeyword;
    }

    public void setCheckColumnNameKeyword(boolean checkColumnNameKeyword) {
        this.checkColumnNameKeyword = checkColumnNameKeyword;
    }

    public boolean isForceWrapColumnName() {
        return forceWrapColumnName;
    }

    public void setForceWrapColumnName(boolean forceWrapColumnName) {
        this.forceWrapColumnName = forceWrapColumnName;
    }

    public boolean isForceUpperColumnName() {
        return forceUpperColumnName;
    }

    public void setForceUpperColumnName(boolean forceUpperColumnName) {
        this.forceUpperColumnName = forceUpperColumnName;
    }

    public boolean isForceHumpColumnName() {
        return forceHumpColumnName;
    }

    public void setForceHumpColumnName(boolean forceHumpColumnName) {
        this.forceHumpColumnName = forceHumpColumnName;
    }

    public int getDefaultVarcharWidth() {
        return defaultVarcharWidth;
    }

    public void setDefaultVarcharWidth(int defaultVarcharWidth) {
        this.defaultVarcharWidth = defaultVarcharWidth;
    }
}
