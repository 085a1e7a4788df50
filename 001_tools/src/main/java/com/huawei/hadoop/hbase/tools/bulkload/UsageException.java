package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;

/**
 * Checked exception for wrong arguments or configuration; the tools print their usage with its
 * message.
 */
public class UsageException extends IOException
{
    private static final long serialVersionUID = 2317435768243640211L;

    public UsageException(String message)
    {
        super(message);
    }

    public UsageException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
