/*
 * Unchecked exception that carries a message and, optionally, an underlying cause for bulk-load
 * failures.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

public class BulkloadRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -512895557525284679L;
    
    public BulkloadRuntimeException(String message)
    {
        super(message);
    }
    
    public BulkloadRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
