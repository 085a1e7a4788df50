/*
 * Collects the cells of all Deletes that share a row key into one set ordered by HBase's cell
 * comparator, then writes them under that row key. Holding a row's markers together lets cells
 * from separate Deletes interleave in key order rather than in the order the Deletes arrived.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.List;
import java.util.TreeSet;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellComparator;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.mapreduce.Reducer;

/**
 * Turns the Deletes of one row into that row's delete markers, written as KeyValues in sorted
 * order for HFileOutputFormat2.
 */
public class DeleteSortReducer extends
    Reducer<ImmutableBytesWritable, Delete, ImmutableBytesWritable, KeyValue>
{
    @Override
    protected void reduce(ImmutableBytesWritable row, Iterable<Delete> deletes, Context context)
        throws IOException, InterruptedException
    {
        // The set orders by the comparator, so two markers with equal keys count as one and only
        // the first one added is kept.
        TreeSet<KeyValue> markers = new TreeSet<KeyValue>(CellComparator.getInstance());
        for (Delete delete : deletes) {
            for (List<Cell> cells : delete.getFamilyCellMap().values()) {
                for (Cell cell : cells) {
                    markers.add(KeyValueUtil.ensureKeyValue(cell));
                }
            }
        }
        for (KeyValue kv : markers) {
            context.write(row, kv);
        }
    }
}
