package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Builds the row key of a data line.
 */
public interface RowkeyHandlerInterface
{
    byte[] getRowkeyBytes(String[] values, RegulationDomain regulation) throws BadlinesException;
}
