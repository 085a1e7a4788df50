/*
 * Stand-in for the vendor secondary-index client: an index, its name and its columns. Two
 * specifications are equal when their names and columns are.
 */
package org.apache.hadoop.hbase.hindex.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;

public class HIndexSpecification {
    private final String name;
    /** family:qualifier:TYPE of each index column, in order */
    private final List<String> columns = new ArrayList<>();

    public HIndexSpecification(String name) {
        this.name = name;
    }

    public void addIndexColumn(HColumnDescriptor family, String qualifier, ValueType type) {
        columns.add(family.getNameAsString() + ':' + qualifier + ':' + type.name());
    }

    public ImmutableBytesWritable getName() {
        return new ImmutableBytesWritable(Bytes.toBytes(name));
    }

    public List<String> getIndexColumns() {
        return columns;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof HIndexSpecification)) {
            return false;
        }
        HIndexSpecification other = (HIndexSpecification) o;
        return name.equals(other.name) && columns.equals(other.columns);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, columns);
    }

    @Override
    public String toString() {
        return name + columns;
    }
}
