/*
 * Stand-in for the vendor secondary-index client: builds the index rows of a data row. An index
 * row key is the start key of the data row's region, the index name and each indexed value, each
 * ended by a zero byte, then the data row key; the zero byte after the start key keeps the row in
 * that region (the first region's start key is empty). The index row holds one empty cell in the
 * index family.
 */
package org.apache.hadoop.hbase.hindex.mapreduce;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexMetaData;
import org.apache.hadoop.hbase.util.Bytes;

public final class HIndexMapReduceUtil {
    private HIndexMapReduceUtil() {
    }

    /**
     * @param partialPutAllowed whether an index row is written when the Put holds only some of
     *        the index's columns (the missing values stay empty)
     * @return one Put per index whose columns the data Put holds
     */
    public static List<Put> getIndexPut(Put put, List<HIndexMetaData> indices, byte[][] startKeys,
            byte[][] endKeys, boolean partialPutAllowed) {
        List<Put> indexPuts = new ArrayList<>();
        byte[] row = put.getRow();
        byte[] regionStart = HConstants.EMPTY_START_ROW;
        for (int i = 0; i < startKeys.length; i++) {
            if (Bytes.compareTo(startKeys[i], row) <= 0
                    && (endKeys[i].length == 0 || Bytes.compareTo(row, endKeys[i]) < 0)) {
                regionStart = startKeys[i];
            }
        }
        for (HIndexMetaData index : indices) {
            ByteArrayOutputStream key = new ByteArrayOutputStream();
            key.writeBytes(regionStart);
            key.write(0);
            key.writeBytes(index.getIndexSpec().getName().copyBytes());
            key.write(0);
            List<String> columns = index.getIndexSpec().getIndexColumns();
            int found = 0;
            for (String column : columns) {
                int first = column.indexOf(':');
                List<Cell> cells = put.get(Bytes.toBytes(column.substring(0, first)),
                        Bytes.toBytes(column.substring(first + 1, column.lastIndexOf(':'))));
                if (!cells.isEmpty()) {
                    found++;
                    key.writeBytes(CellUtil.cloneValue(cells.get(0)));
                }
                key.write(0);
            }
            if (0 == found || (found < columns.size() && !partialPutAllowed)) {
                continue;
            }
            key.writeBytes(row);
            Put indexPut = new Put(key.toByteArray());
            indexPut.addColumn(index.getIndexFamily(), HConstants.EMPTY_BYTE_ARRAY,
                    HConstants.EMPTY_BYTE_ARRAY);
            indexPuts.add(indexPut);
        }
        return indexPuts;
    }
}
