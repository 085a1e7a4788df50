/*
 * Turns grouped import records into sorted HBase KeyValues for a bulk load. Each value is a
 * serialized MRInfoBean: its first column value is a schema id and the rest are cell values in
 * column-offset order. setup loads the id-to-(family, column) mapping, which reduce needs on every
 * call. A row key with one value becomes KeyValues directly. A row key with several values becomes
 * Puts, which are packed into size-bounded groups; each group is sorted and written, with a null
 * key/value pair written between groups.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.boostkit.hbase.index.ConfigUtils;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.KeyValueUtil;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Reducer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportSortReducer extends
    Reducer<ImmutableBytesWritable, ImmutableBytesWritable, ImmutableBytesWritable, KeyValue>
{
    private static final Logger LOG = LoggerFactory.getLogger(ImportSortReducer.class);
    
    /**
     * Byte bound for one sorted group in handleMultiRows, measured as the summed
     * KeyValue.getLength() of its cells. The default 2L << 30 is 2147483648 bytes.
     */
    private long threshold;

    /* key is the schema id (first column value of a row), while the value
     is the list byte[][] array of two elements(family & column)*/
    private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);

    /*
     Flag about whether there are only on rowkey in the table scheme.
     * True: there is only one rowkey, else not.
     */
    private boolean singleRowKeySchema = false;

    /**
     * Set only when qualifierMap holds exactly one schema, and null otherwise. When set, every
     * value uses this list and its schema id is never looked up.
     */
    private List<byte[][]> famQuas;

    @Override
    protected void setup(Reducer.Context context) throws IOException, InterruptedException
    {
        Configuration conf = context.getConfiguration();
        ConfigUtils.initForBulkLoad(conf);
        threshold = conf.getLong("putsortreducer.row.threshold", 2L << 30);

        //Get mapping between file column offset and HBase table(family & column) by table
        //{tablename, rowcontent}
        ImportData.Parser parser = new ImportData.Parser(conf);
        // Fills qualifierMap before any reduce call, because both row handlers resolve each column
        // offset through it or through famQuas.
        parser.getQualifiers(qualifierMap);
        // Zero or several schemas leave singleRowKeySchema false, so each value's id string is
        // looked up in qualifierMap.
        if (1 == qualifierMap.size()) {
            singleRowKeySchema = true;
            famQuas = qualifierMap.values().iterator().next();
        }
    }

    @Override
    protected void reduce(ImmutableBytesWritable row,
        Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
        throws IOException, InterruptedException
    {
        Iterator<ImmutableBytesWritable> iters = columnValueBytes.iterator();
        // A reduce call receives at least one value per key, so the first next() succeeds. A
        // second value shows that several input records share this row key.
        ImmutableBytesWritable readRow = iters.next();

        if (iters.hasNext()) {
            handleMultiRows(row, readRow, columnValueBytes, context);
        }
        else {
            handleSingleRow(row, readRow, context);
        }
    }

    private void handleSingleRow(ImmutableBytesWritable row, ImmutableBytesWritable colVals,
        Context context) throws IOException, InterruptedException
    {
        byte[] rowKey = row.get();
        LinkedList<KeyValue> kvList = new LinkedList<KeyValue>();
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        builder.mergeFrom(colVals.get());

        List<ByteString> columnValues = builder.getColumnValueList();
        byte[] id = columnValues.get(0).toByteArray();
        // -1 marks the leading schema-id entry so the loop skips it. After that, value n maps to
        // pair n - 1. For example, values [id, "a", "", "c"] give "a" to pair 0, skip pair 1 and
        // give "c" to pair 2.
        int qualIndex = -1;

        /*The first value is the schema id and is skipped. Each following
        value is mapped by its offset to a family & column, and the
        resulting KeyValues are sorted before being written.
        */
        for (ByteString b: columnValues) {
            if (-1 == qualIndex) {
                qualIndex ++;
                continue;
            }
            byte[] valueByteArray = b.toByteArray();
            byte[][] familyAndCols = null;
            if (singleRowKeySchema){
                familyAndCols = famQuas.get(qualIndex);
            }else{
                familyAndCols = qualifierMap.get(Bytes.toString(id)).get(qualIndex);
            }
            byte[] family = familyAndCols[0];
            byte[] columnName = familyAndCols[1];

            // An empty value yields no cell but still advances qualIndex, so the values after it
            // stay aligned with their columns.
            if ((null == valueByteArray) || (0 == valueByteArray.length)) {
                qualIndex ++;
                continue;
            }

            KeyValue kv = new KeyValue(rowKey, family, columnName, valueByteArray);
            kvList.add(kv);
            qualIndex ++;
        }
        // Cells are built in column-offset order, which need not match KeyValue.COMPARATOR order
        // (family, then qualifier), so they are sorted before writing.
        Collections.sort(kvList, KeyValue.COMPARATOR);

        for (KeyValue kv : kvList){
            context.write(row, kv);
        }
    }

    private void handleMultiRows(ImmutableBytesWritable row, ImmutableBytesWritable firstValue,
        Iterable<ImmutableBytesWritable> columnValueBytes, Context context)
        throws IOException, InterruptedException
    {
        byte[] rowKey = row.get();
        // Every value for the row is first materialized as a Put, so memory grows with the number
        // of records sharing this key.
        List<Put> allPut = new ArrayList<Put>(16);
        // The values iterate only once, and reduce has already taken the first one.
        allPut.add(getPut(rowKey, firstValue));
        for (ImmutableBytesWritable columnValueByte : columnValueBytes) {
            Put put = getPut(rowKey, columnValueByte);
            allPut.add(put);
        }

        // Here we group the array list of puts by size
        Iterator<Put> iter = allPut.iterator();
        while (iter.hasNext()) {
            LinkedList<KeyValue> kvList = new LinkedList<KeyValue>();
            long curSize = 0;
            // Only the latest Put's family map is kept here; the cells themselves are copied into
            // kvList.
            TreeMap<byte[], List<KeyValue>> fm = null;

            // This allows 1 put to exceed the threshold in
            // order to handle really big puts.
            while (iter.hasNext() && curSize < threshold) {
                Put p = iter.next();
                fm = getFamilyMap(p);

                for (List<KeyValue> kvs : fm.values()) {
                    for (KeyValue kv : kvs) {
                        kvList.add(kv);
                        curSize += kv.getLength();
                    }
                }
            }

            // sort all kvs
            Collections.sort(kvList, KeyValue.COMPARATOR);

            for (KeyValue kv : kvList) {
                context.write(row, kv);
            }

            // force flushing because we cannot guarantee intra-row sorted order
            if (iter.hasNext()) {
                LOG.info("force flush because we cannot guarantee intra-row sorted order");
                context.write(null, null);
            }
        }
    }

    /**
     * Uses the same id-skipping and offset-to-column mapping as handleSingleRow, including
     * skipping empty values without losing alignment. The difference is that it gathers the cells
     * in a Put instead of a list.
     */
    private Put getPut(byte[] rowKey, ImmutableBytesWritable columnValueByte) throws IOException
    {
        Put put = new Put(rowKey);
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        builder.mergeFrom(columnValueByte.get());

        List<ByteString> columnValues = builder.getColumnValueList();
        byte[] id = columnValues.get(0).toByteArray();
        int qualIndex = -1;
        for (ByteString b: columnValues) {
            if (-1 == qualIndex) {
                qualIndex ++;
                continue;
            }
            byte[] valueByteArray = b.toByteArray();
            byte[][] familyAndCols = null;
            if (singleRowKeySchema){
                familyAndCols = famQuas.get(qualIndex);
            }else{
                familyAndCols = qualifierMap.get(Bytes.toString(id)).get(qualIndex);
            }
            byte[] family = familyAndCols[0];
            byte[] columnName = familyAndCols[1];

            if ((null == valueByteArray) || (0 == valueByteArray.length)) {
                qualIndex ++;
                continue;
            }
            KeyValue kv = new KeyValue(rowKey, family, columnName, valueByteArray);
            put.add(kv);
            qualIndex ++;
        }
        return put;
    }

    /**
     * Copies the Put's family cell map into a TreeMap ordered by Bytes.BYTES_COMPARATOR. Each Cell
     * is converted with KeyValueUtil.ensureKeyValue so the caller can read getLength() and sort
     * with KeyValue.COMPARATOR.
     */
    private TreeMap<byte[], List<KeyValue>> getFamilyMap(Put p)
    {
        TreeMap<byte[], List<KeyValue>> fm =
            new TreeMap<byte[], List<KeyValue>>(Bytes.BYTES_COMPARATOR);
        for (Map.Entry<byte[], List<Cell>> e : p.getFamilyCellMap().entrySet()) {
            List<KeyValue> kvl = new ArrayList<KeyValue>(e.getValue().size());
            for (Cell c : e.getValue()) {
                kvl.add(KeyValueUtil.ensureKeyValue(c));
            }
            fm.put(e.getKey(), kvl);
        }
        return fm;
    }
}
