package com.huawei.hadoop.hbase.tools.common.protobuf;

/**
 * The format names a template may give an attribute, e.g. &lt;name; format="PC"&gt;.
 */
public enum FormatType {
    UPPER, LOWER, CC, CCU, PC, UC, UCU, UUC, PCS, REGEX;

    public static boolean isValidType(String type) {
        for (FormatType formatType : values()) {
            if (formatType.name().equals(type)) {
                return true;
            }
        }
        return false;
    }
}
