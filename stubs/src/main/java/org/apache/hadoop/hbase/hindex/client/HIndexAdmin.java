/*
 * Stand-in for the vendor secondary-index client's admin. Index definitions are kept with the
 * table, as values of its descriptor: "HINDEX:<name>" holds "<state>|<family:qualifier:TYPE>,...",
 * and "HINDEX_FAMILY" names the column family the index rows go to, which adding indexes creates.
 */
package org.apache.hadoop.hbase.hindex.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos.ColumnQualifier.ValueType;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager.IndexState;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;

public class HIndexAdmin implements Closeable {
    static final String INDEX_PREFIX = "HINDEX:";
    static final String DEFAULT_INDEX_FAMILY = "idx";

    private final Admin admin;

    public HIndexAdmin(Admin admin) {
        this.admin = admin;
    }

    public List<Pair<HIndexSpecification, IndexState>> listIndices(TableName table) throws IOException {
        List<Pair<HIndexSpecification, IndexState>> indices = new ArrayList<>();
        for (Map.Entry<String, String> e : indexValues(admin.getDescriptor(table)).entrySet()) {
            String[] stateAndColumns = e.getValue().split("\\|", 2);
            HIndexSpecification spec = new HIndexSpecification(e.getKey());
            for (String column : stateAndColumns[1].split(",")) {
                int first = column.indexOf(':');
                int last = column.lastIndexOf(':');
                spec.addIndexColumn(new HColumnDescriptor(column.substring(0, first)),
                    column.substring(first + 1, last), ValueType.valueOf(column.substring(last + 1)));
            }
            indices.add(new Pair<>(spec, IndexState.valueOf(stateAndColumns[0])));
        }
        return indices;
    }

    public void addIndices(TableName table, TableIndices tableIndices) throws IOException {
        TableDescriptor descriptor = admin.getDescriptor(table);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(descriptor);
        if (null == HIndexUtils.getIndexColumnFamily(descriptor)) {
            builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(DEFAULT_INDEX_FAMILY));
            builder.setValue(HIndexUtils.INDEX_FAMILY_KEY, DEFAULT_INDEX_FAMILY);
        }
        Map<String, String> existing = indexValues(descriptor);
        for (HIndexSpecification spec : tableIndices.getIndices()) {
            String name = Bytes.toString(spec.getName().copyBytes());
            if (existing.containsKey(name)) {
                throw new IOException("Index " + name + " already exists in table " + table);
            }
            builder.setValue(INDEX_PREFIX + name,
                IndexState.INACTIVE + "|" + String.join(",", spec.getIndexColumns()));
        }
        admin.modifyTable(builder.build());
    }

    public void enableIndices(TableName table, List<String> names) throws IOException {
        TableDescriptor descriptor = admin.getDescriptor(table);
        Map<String, String> existing = indexValues(descriptor);
        TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(descriptor);
        for (String name : names) {
            String value = existing.get(name);
            if (null == value) {
                throw new IOException("No index " + name + " in table " + table);
            }
            builder.setValue(INDEX_PREFIX + name, IndexState.ACTIVE + value.substring(value.indexOf('|')));
        }
        admin.modifyTable(builder.build());
    }

    private static Map<String, String> indexValues(TableDescriptor descriptor) {
        Map<String, String> values = new TreeMap<>();
        descriptor.getValues().forEach((k, v) -> {
            String key = Bytes.toString(k.get());
            if (key.startsWith(INDEX_PREFIX)) {
                values.put(key.substring(INDEX_PREFIX.length()), Bytes.toString(v.get()));
            }
        });
        return values;
    }

    @Override
    public void close() throws IOException {
        admin.close();
    }
}
