package com.huawei.hadoop.hbase.tools;

import java.io.File;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

/**
 * Helpers shared by the tools.
 */
public class Utils {
    /**
     * Permissions for a file the tools create: only its owner may use it.
     *
     * @param file the file to be created
     * @param isFile true for a regular file (rw-------), false for a directory (rwx------)
     * @return the attribute to create the file with
     */
    public static FileAttribute<Set<PosixFilePermission>> getDefaultFileAttribute(File file, boolean isFile) {
        return PosixFilePermissions.asFileAttribute(
                PosixFilePermissions.fromString(isFile ? "rw-------" : "rwx------"));
    }
}
