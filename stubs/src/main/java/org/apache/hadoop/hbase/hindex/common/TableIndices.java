/*
 * Stand-in for the vendor secondary-index client: the indexes to add to a table.
 */
package org.apache.hadoop.hbase.hindex.common;

import java.util.ArrayList;
import java.util.List;

public class TableIndices {
    private final List<HIndexSpecification> indices = new ArrayList<>();

    public void addIndexes(List<HIndexSpecification> specs) {
        indices.addAll(specs);
    }

    public List<HIndexSpecification> getIndices() {
        return indices;
    }
}
