package com.huawei.hadoop.hbase.tools.bulkload;

/**
 * Unchecked exception for a data line that cannot be handled; the mappers count such a line as
 * bad.
 */
public class BadlinesException extends RuntimeException
{
    private static final long serialVersionUID = -4129736145730931547L;

    public BadlinesException(String message)
    {
        super(message);
    }
}
