/*
 * Stand-in for the vendor secondary-index client: an index of a table with its family and state.
 */
package org.apache.hadoop.hbase.hindex.server.manager;

import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;

public class HIndexMetaData {
    private final HIndexSpecification indexSpec;
    private final byte[] indexFamily;
    private final HIndexManager.IndexState state;

    public HIndexMetaData(HIndexSpecification indexSpec, byte[] indexFamily,
            HIndexManager.IndexState state) {
        this.indexSpec = indexSpec;
        this.indexFamily = indexFamily;
        this.state = state;
    }

    public HIndexSpecification getIndexSpec() {
        return indexSpec;
    }

    public byte[] getIndexFamily() {
        return indexFamily;
    }

    public HIndexManager.IndexState getState() {
        return state;
    }
}
