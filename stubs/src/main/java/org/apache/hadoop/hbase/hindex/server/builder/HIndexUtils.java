/*
 * Stand-in for the vendor secondary-index client: names the column family that holds a table's
 * index rows.
 */
package org.apache.hadoop.hbase.hindex.server.builder;

import org.apache.hadoop.hbase.client.TableDescriptor;

public final class HIndexUtils {
    public static final String INDEX_FAMILY_KEY = "HINDEX_FAMILY";

    private HIndexUtils() {
    }

    /**
     * @return the index column family of the table, null when indexes never were added to it
     */
    public static String getIndexColumnFamily(TableDescriptor descriptor) {
        return descriptor.getValue(INDEX_FAMILY_KEY);
    }
}
