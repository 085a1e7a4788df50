package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * The column types of the import XML, one for each {@link ProtoTypeEnum} constant.
 */
public enum ColumnTypeEnum
{
    STRING, INT, LONG, SHORT, FLOAT, DOUBLE, BOOLEAN, BYTE, CHAR
}
