/*
 * Stand-in for the vendor secondary-index client: an index of a table with its family. The
 * stand-in writes index rows whatever the index's state.
 */
package org.apache.hadoop.hbase.hindex.server.manager;

import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;

public class HIndexMetaData {
    private final HIndexSpecification indexSpec;
    private final byte[] indexFamily;

    public HIndexMetaData(HIndexSpecification indexSpec, byte[] indexFamily,
            HIndexManager.IndexState state) {
        this.indexSpec = indexSpec;
        this.indexFamily = indexFamily;
    }

    public HIndexSpecification getIndexSpec() {
        return indexSpec;
    }

    public byte[] getIndexFamily() {
        return indexFamily;
    }
}
