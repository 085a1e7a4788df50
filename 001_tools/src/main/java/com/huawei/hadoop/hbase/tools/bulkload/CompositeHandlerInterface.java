package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Combines several columns of a data line into the bytes of one cell.
 */
public interface CompositeHandlerInterface
{
    byte[] getCompositeColsBytes(String[] values, Integer[] indexes) throws BadlinesException;
}
