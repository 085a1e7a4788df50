/*
 * Stand-in for the vendor secondary-index client's entry point.
 */
package org.apache.hadoop.hbase.hindex.client.impl;

import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;

public final class HIndexClient {
    private HIndexClient() {
    }

    public static HIndexAdmin newHIndexAdmin(Admin admin) {
        return new HIndexAdmin(admin);
    }
}
