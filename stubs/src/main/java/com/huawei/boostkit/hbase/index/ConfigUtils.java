/*
 * Stand-in for the vendor index library's configuration helper. Nothing of that library exists
 * here, so its set-up for bulk loads changes nothing.
 */
package com.huawei.boostkit.hbase.index;

import org.apache.hadoop.conf.Configuration;

public class ConfigUtils {
    public static void initForBulkLoad(Configuration conf) {
        // nothing of the vendor library to set up
    }
}
