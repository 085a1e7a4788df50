/*
 * Scans HBase rows and turns each selected row into a Delete keyed by that row. setup must run
 * first: it fills the target list from the delete.qualifier setting, or else with every column
 * family of delete.tablename, and compiles the optional delete.rowkey.value filter. map evaluates
 * the filter against the row key and builds one Delete covering the targets that the row holds. It
 * writes the Delete only when it covers something, and counts each written row in DELETED_ROWS.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.nutz.el.El;
import org.nutz.lang.InvokingException;
import org.nutz.lang.Lang;

/**
 * Deletion Mapper <br>
 */
public class DeleteMapper extends TableMapper<ImmutableBytesWritable, Delete> {
    private static final Log LOG = LogFactory.getLog(DeleteMapper.class);

    public static enum Counters {
        DELETED_ROWS
    }

    /**
     * Each entry is the byte form of one target split on ':': one element is a family, two are
     * family and column, three are a composite column; e.g. delete.qualifier "f1:c1,f2" yields
     * {f1,c1} and {f2}.
     */
    private List<byte[][]> qualifiers = null;
    /**
     * Stays null when no row key expression is configured, and map then treats every scanned row
     * as a deletion candidate.
     */
    private El expressionHandler = null;
    // fully qualified because the inherited Mapper.Context shadows the simple name here
    private org.nutz.lang.util.Context elContext = null;

    @Override
    protected void setup(Context context) {
        LOG.info("setup mapper configuration");
        Configuration conf = context.getConfiguration();
        qualifiers = new ArrayList<byte[][]>(16);
        String[] qualifiersStr = conf.getStrings("delete.qualifier");
        if (!ContentUtil.hasEmptyString(qualifiersStr)) {
            for (int i = 0; i < qualifiersStr.length; i++) {
                String[] column = qualifiersStr[i].split(":");
                byte[][] qualifier = Bytes.toByteArrays(column);
                qualifiers.add(qualifier);
            }
        }
        else {
            // If there is no input argument 'delete.qualifier', all of the column families in this table will be deleted.
            String tableName = conf.get("delete.tablename");
            // A connection is opened only to read the table descriptor, and try-with-resources
            // closes the table and the connection before any row is mapped.
            try (Connection connection = ConnectionFactory.createConnection(conf);
                    Table table = connection.getTable(TableName.valueOf(tableName))) {
                TableDescriptor desc = table.getDescriptor();
                Set<byte[]> familySet = desc.getColumnFamilyNames();
                for (byte[] family : familySet) {
                    // A one-element array makes map treat the family as a whole-family delete.
                    byte[][] qualifier = new byte[1][];
                    qualifier[0] = family;
                    qualifiers.add(qualifier);
                }
            }
            catch (IOException e) {
                // The failure is rethrown unchecked, carrying the original stack trace, so setup
                // aborts the task attempt.
                Exception ne = new Exception(e.getCause());
                ne.setStackTrace(e.getStackTrace());
                throw new BulkloadRuntimeException("Fail to get the families of table.", ne);
            }
        }
        String expression = conf.get("delete.rowkey.value");
        if (!ContentUtil.isEmptyOrNullString(expression)) {
            expressionHandler = new El(expression);
            // One context object is reused for all rows; map overwrites its DeleteData variable
            // for each row.
            elContext = Lang.context();
        }
        context.getCounter(Counters.DELETED_ROWS).setValue(0);
    }

    @Override
    public void map(ImmutableBytesWritable row, Result value, Context context) throws IOException {
        try {
            if (null != expressionHandler) {
                // The row key is exposed to the expression as DeleteData; e.g. with substring(1,4)
                // == 'abc', the key "xabcz" gives "abc", so the row is kept for deletion.
                elContext.set("DeleteData", new StringBuilder(Bytes.toString(row.get())));
                // A non-boolean result throws ClassCastException, which is caught below, so the
                // row is skipped instead of deleted.
                boolean match = (boolean)expressionHandler.eval(elContext);
                if (!match) {
                    return;
                }
            }
            Delete delete = new Delete(row.get());
            for (byte[][] qualifier : qualifiers) {
                // columns are only added when the row actually has a value for them
                switch (qualifier.length) {
                    case 1: // 1 means that the target is a column family
                        // A fresh Delete carries the latest timestamp, so passing it removes all
                        // versions in the family.
                        delete.addFamily(qualifier[0], delete.getTimeStamp());
                        break;
                    case 2:// 2 means that the target is a normal column
                        if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1])) {
                            delete.addColumns(qualifier[0], qualifier[1]);
                        }
                        break;
                    case 3:// 3 means that the target is a composite column
                        if (ContentUtil.checkTargetColumn(value, qualifier[0], qualifier[1], qualifier[2])) {
                            // Only the family and the second element reach the Delete; the third
                            // element is used only in the presence check.
                            delete.addColumns(qualifier[0], qualifier[1]);
                        }
                        break;
                    default:
                        // Unchecked, so a malformed target aborts the task instead of skipping a
                        // single row.
                        throw new BulkloadRuntimeException("The columns format is incorrect.");
                }
            }
            // A row that has none of the targeted columns yields an empty Delete and is neither
            // written nor counted.
            if (!delete.isEmpty()) {
                context.getCounter(Counters.DELETED_ROWS).increment(1);
                context.write(new ImmutableBytesWritable(delete.getRow()), delete);
            }
        }
        catch (InvokingException e) {
            // An expression that fails to evaluate only skips this row; the task keeps processing
            // later rows.
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this -Ddelete.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
        }
        catch (ClassCastException e) {
            LOG.error("Error : Invalid rowkey value expression. Correct format is like this -Ddelete.rowkey.value=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\"");
        }
        catch (InterruptedException e) {
            LOG.error("context.write error. InterruptedException occured!");
            // Restores the interrupt flag before rethrowing, because map may only throw
            // IOException.
            Thread.currentThread().interrupt();
            throw new IOException("context.write error. InterruptedException occured!", e);
        }
    }
}
