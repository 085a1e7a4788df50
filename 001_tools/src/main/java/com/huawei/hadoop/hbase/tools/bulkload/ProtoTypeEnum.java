package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * The column types of the import XML and the .proto type each one is written as.
 */
public enum ProtoTypeEnum
{
    STRING("string"),
    INT("int32"),
    LONG("int64"),
    SHORT("int32"),
    FLOAT("float"),
    DOUBLE("double"),
    BOOLEAN("bool"),
    BYTE("int32"),
    CHAR("string");

    private final String val;

    ProtoTypeEnum(String val)
    {
        this.val = val;
    }

    public String getVal()
    {
        return val;
    }

    /**
     * The value types an index column may have.
     */
    public enum ValueType
    {
        String, Int, Float, Long, Double, Short, Byte, Char
    }
}
