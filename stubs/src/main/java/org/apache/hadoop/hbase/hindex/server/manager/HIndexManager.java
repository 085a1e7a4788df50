/*
 * Stand-in for the vendor secondary-index client: the states an index is listed with.
 */
package org.apache.hadoop.hbase.hindex.server.manager;

public final class HIndexManager {
    private HIndexManager() {
    }

    public enum IndexState {
        INACTIVE, ACTIVE
    }
}
