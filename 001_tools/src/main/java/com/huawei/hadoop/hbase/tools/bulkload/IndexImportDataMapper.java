/*
 * Turns delimited text lines into HBase Puts for a data table and for the secondary indices
 * defined on it, and emits both as mapper output keyed by row. During setup, the job configuration
 * fixes the separator, the bad-line policy and the row key and composite handlers. The parser
 * supplies the regulations and the family/qualifier lists for each schema, and a short-lived
 * cluster connection captures region boundaries and index metadata. In map, each line is split and
 * tested against every regulation with the same column count, and each match builds a row key and
 * a protobuf-serialized column list that is unpacked into KeyValues. Rejected lines are counted
 * and, if configured, buffered in memory and written to a per-attempt file, with the remaining
 * buffer flushed in cleanup.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.mapreduce.HIndexMapReduceUtil;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexMetaData;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableInputFormat;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.ElException;

/**
 * Mapper whose output pairs each row key with the Put for that row; index Puts go to the same
 * output, keyed by their own row.
 */
public class IndexImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, Put>
{
    private static final Log LOG = LogFactory.getLog(IndexImportDataMapper.class);

    /**
     * Number of buffered bad lines (524288) that triggers a write to the bad-lines file.
     */
    private static final int BADLINE_FLUSH_COUNT = 512 * 1024;

    /**
     * Column separator used to split each line; a tab unless import.separator holds a
     * Base64-encoded value.
     */
    private String separator; // separator char
    private boolean skipBadLines; // true if continue when hit bad data

    /**
     * output bad lines to a file directory if true
     */
    private boolean outputBadlines;

    /**
     * Platform line separator appended to each bad line when it is written.
     */
    private String badlineSeparator = System.getProperty("line.separator");

    private Configuration conf = null;

    /**
     * the regulations parsed from the configuration
     */
    private RegulationDomain[] regulations;

    private Path badlinesOutPath;
    private Counter badLineCount;
    /**
     * Bad lines waiting to be written; the list grows until BADLINE_FLUSH_COUNT is reached or
     * cleanup runs.
     */
    private List<String> badlines = new ArrayList<String>(16);
    private boolean isUserDefinedRowkey;
    private boolean isUserDefinedComposite;

    private OutputStream out;
    private int bufferSize;
    private FileSystem fs;

    private RowkeyHandlerInterface rowkeyHandler = null;
    private CompositeHandlerInterface compositeHandler = null;
    private DefaultHandler defaultHandler = null;

    /**
     * Region start and end keys of the target table, captured in doIndexSetup and passed to the
     * index Put builder.
     */
    private byte[][] startKeys;
    private byte[][] endKeys;

    /**
     * Metadata for each index listed on the table; when this is empty, no index Puts are produced.
     */
    private List<HIndexMetaData> indices = new ArrayList<HIndexMetaData>();

    // Family/qualifier pairs per row key schema id
    private Map<String, List<byte[][]>> qualifierMap = new HashMap<String, List<byte[][]>>(16);
    /**
     * True when the parser returned exactly one schema, which lets buildPutsForIndexing use
     * famQuas without looking up the schema id.
     */
    private boolean singleRowKeySchema = false;

    /**
     * Family/qualifier pairs of the single schema; set only when singleRowKeySchema is true.
     */
    private List<byte[][]> famQuas;

    /**
     * Read from allow.partial.index.column.row (default false) and forwarded unchanged to the
     * index Put builder.
     */
    private boolean partialPutAllowed;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException
    {
        LOG.info("Setup map configuration.");
        conf = context.getConfiguration();
        partialPutAllowed = conf.getBoolean("allow.partial.index.column.row", false);

        doSetup();

        ImportData.Parser parser = new ImportData.Parser(conf);
        regulations = parser.getRegulations(isUserDefinedRowkey, isUserDefinedComposite);

        parser.getQualifiers(qualifierMap);
        // With several schemas, each row instead looks up its list in qualifierMap by schema id.
        if (1 == qualifierMap.size())
        {
            singleRowKeySchema = true;
            famQuas = qualifierMap.values().iterator().next();
        }

        setupRowkey();
        setupComposite();
        defaultHandler = new DefaultHandler();
        setupBadlines(context);

        doIndexSetup(context);
    }

    /**
     * The table name comes from TableInputFormat.INPUT_TABLE. The connection, table, locator and
     * admin are all closed when this returns, so only the region keys and index metadata outlive
     * setup. A table without an index column family fails the task with an IOException.
     */
    protected void doIndexSetup(Context context) throws IOException {
        String tableName = conf.get(TableInputFormat.INPUT_TABLE);
        TableName tableNameV = TableName.valueOf(tableName);

        // The connection is built from a copy of the job configuration.
        try (Connection conn = ConnectionFactory.createConnection(new Configuration(conf));
             Table table = conn.getTable(tableNameV);
             RegionLocator locator = conn.getRegionLocator(tableNameV)) {

            startKeys = locator.getStartKeys();
            endKeys = locator.getEndKeys();

            String indexColumnFamily = HIndexUtils.getIndexColumnFamily(table.getDescriptor());
            if (indexColumnFamily == null) {
                throw new IOException("index column family can not be null.");
            }

            try (Admin admin = conn.getAdmin()) {
                HIndexAdmin indexAdmin = HIndexClient.newHIndexAdmin(admin);
                List<Pair<HIndexSpecification, HIndexManager.IndexState>> listIndices = indexAdmin.listIndices(table.getName());
                indices = getHIndexMetaDataList(listIndices, indexColumnFamily.getBytes());
            }
        }
    }

    /**
     * Pairs each index specification with its state and the shared index column family, keeping
     * the listing order.
     */
    private List<HIndexMetaData> getHIndexMetaDataList(List<Pair<HIndexSpecification, HIndexManager.IndexState>> listIndices,
            byte[] idxFamily) {
        List<HIndexMetaData> indexMetaDatas = new ArrayList<>();
        for (Pair<HIndexSpecification, HIndexManager.IndexState> pair : listIndices) {
            indexMetaDatas.add(
                    new HIndexMetaData(pair.getFirst(), idxFamily, pair.getSecond()));
        }

        return indexMetaDatas;
    }

    /**
     * Loads the class named by import.rowkey.class through the thread's context class loader and
     * creates it with its no-argument constructor. Each reflective failure is rethrown as
     * BulkloadRuntimeException, which aborts setup. Without a user class, DefaultHandler builds
     * the row key.
     */
    private void setupRowkey()
    {
        if (isUserDefinedRowkey)
        {
            String rowkeyClassName = conf.get("import.rowkey.class");
            try
            {
                rowkeyHandler = (RowkeyHandlerInterface)Class.forName(rowkeyClassName, true, Thread.currentThread().getContextClassLoader()).newInstance();
            }
            catch (InstantiationException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
            catch (IllegalAccessException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
        }
        else
        {
            rowkeyHandler = new DefaultHandler();
        }
    }

    /**
     * Loads import.composite.column.class the same way setupRowkey loads its class. When composite
     * columns are not user-defined, compositeHandler stays null, and that null is what
     * getColumnsBytes receives.
     */
    private void setupComposite()
    {
        if (isUserDefinedComposite)
        {
            String compositeClassName = conf.get("import.composite.column.class");
            try
            {
                compositeHandler = (CompositeHandlerInterface)Class.forName(compositeClassName, true, Thread.currentThread().getContextClassLoader()).newInstance();
            }
            catch (InstantiationException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
            catch (IllegalAccessException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
            catch (ClassNotFoundException e)
            {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
        }
    }

    /**
     * The counter is always created, but the output file only when bad lines are skipped and
     * import.bad.lines.output is non-empty. Each task attempt writes to its own file, named after
     * its attempt id, under that directory and overwrites any existing file there.
     */
    private void setupBadlines(Context context) throws IOException
    {
        badLineCount = context.getCounter("IndexImportData", "Bad Lines");

        if (skipBadLines)
        {
            String badlineOutput = conf.get("import.bad.lines.output");
            outputBadlines = !ContentUtil.isEmptyString(badlineOutput);
            if (outputBadlines)
            {
                badlinesOutPath = new Path(new Path(badlineOutput), String.valueOf(context.getTaskAttemptID()));
                fs = badlinesOutPath.getFileSystem(conf);
                bufferSize = conf.getInt("import.bad.lines.buffersize", ImportData.DEFAULT_BUFFER_SIZE);
                out = fs.create(badlinesOutPath, true, bufferSize);
            }
        }
    }

    /**
     * Reads the settings the rest of setup depends on; skipBadLines defaults to true and both
     * user-defined flags default to false.
     */
    protected void doSetup()
    {
        separator = conf.get("import.separator");
        if (null == separator)
        {
            separator = "\t";
        }
        else
        {
            // The configured value is Base64 text, and its decoded bytes, read as a string by
            // Bytes.toString, become the separator.
            byte[] decodeSep = Base64.getDecoder().decode(separator);
            if (null == decodeSep)
            {
                separator = "\t";
            }
            else
            {
                separator = Bytes.toString(decodeSep);
            }
        }
        skipBadLines = conf.getBoolean("import.skip.bad.lines", true);
        isUserDefinedRowkey = conf.getBoolean("user.defined.rowkey", false);
        isUserDefinedComposite = conf.getBoolean("user.defined.composite.column", false);
    }

    @Override
    protected void map(LongWritable offset, Text value, Context context) throws IOException
    {
        String content = value.toString();
        String errorMsg;

        if (ContentUtil.isEmptyString(content))
        {
            errorMsg = "Error : Found an empty line.";
            handleBadLine(content, true, errorMsg);
            return;
        }

        List<String> colsValues = ContentUtil.devideString(content, separator);

        if (colsValues.isEmpty())
        {
            errorMsg = "Error: Invalid line format, the line is " + content;
            handleBadLine(content, true, errorMsg);
            return;
        }

        String[] values = colsValues.toArray(new String[colsValues.size()]);

        int matchCount = getMatchCount(offset, context, content, values);

        // A line that no regulation matched is passed with needIncrement false, so it can still be
        // written to the bad-lines file but does not raise the Bad Lines counter.
        if (0 == matchCount)
        {
            LOG.info("No any rule match. Src data has " + values.length + " columns.");
            errorMsg = "Invalid line format, the line is : " + content + ". No any rule match.";
            handleBadLine(content, false, errorMsg);
        }
    }

    /**
     * Every regulation whose column count equals the number of split values is applied, so one
     * line can yield several rows when regulations share a count. The return value is the number
     * of matches, whether or not their rows were written. Example: with regulations of 3, 5 and 5
     * columns, a 5-value line is tried twice and the result is 2.
     */
    private int getMatchCount(LongWritable offset, Context context, String content, String[] values) throws IOException
    {
        int matchCount = 0;
        String errorMsg;
        // count the regulations whose column count matches the line
        for (RegulationDomain regulation : regulations)
        {
            if (values.length == regulation.getColumnsNum())
            {
                ++matchCount;
                errorMsg = "Error : Invalid line format, the line is: " + content;
                try
                {
                    // Only regulations that declare bad-line rules run this check; a rejected line
                    // skips this regulation but has already been counted as a match.
                    if (regulation.isHasBadlines())
                    {
                        boolean isBadline = defaultHandler.isBadlines(values, regulation);
                        if (isBadline)
                        {
                            handleBadLine(content, true, errorMsg);
                            continue;
                        }
                    }

                    // A null row key or null column bytes makes the line bad for this regulation
                    // only; other matching regulations still run.
                    byte[] rowkey = rowkeyHandler.getRowkeyBytes(values, regulation);
                    if (null == rowkey)
                    {
                        LOG.error("Bad line with rowkey as null, line is: " + content);
                        handleBadLine(content, true, errorMsg);
                    }
                    else
                    {
                        byte[] jointByteArray = defaultHandler.getColumnsBytes(values, regulation, compositeHandler);
                        if (null == jointByteArray)
                        {
                            LOG.error("Bad line with column value as null, line is: " + content);
                            handleBadLine(content, true, errorMsg);
                        }
                        else
                        {
                            // Index Puts are derived from the filled data Put, so
                            // buildPutsForIndexing must run first; the index Puts are written
                            // before the data Put.
                            Put put = new Put(rowkey);
                            buildPutsForIndexing(put, rowkey, jointByteArray);
                            prepareAndWriteIndexPuts(put, offset, context);
                            context.write(new ImmutableBytesWritable(rowkey), put);
                        }
                    }
                }
                catch (BadlinesException ex)
                {
                    // A BadlinesException from the handlers is treated as a bad line with its
                    // message appended. Expression errors and other runtime exceptions end the
                    // task as IllegalArgumentException, and checked exceptions such as a failed
                    // protobuf parse or an interrupted write are wrapped in IOException.
                    LOG.error("IndexImportDataMapper encountered Badline.");
                    handleBadLine(content, true, errorMsg + " ." + ex.getMessage());
                }
                catch (ElException ex)
                {
                    LOG.error("ElException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException(
                            "Error : Invalid rowkey/badlines expression. " + ex.getMessage());
                }
                catch (RuntimeException ex)
                {
                    LOG.error("RuntimeException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException(
                            "Error : Invalid rowkey/badlines expression. " + ex.getMessage());
                }
                catch (Exception ex)
                {
                    throw new IOException(ex);
                }
            }
        }
        return matchCount;
    }

    /**
     * With skipBadLines true the line is only recorded, in the file and/or the counter. Otherwise
     * the message is logged and an IllegalArgumentException fails the map task. needIncrement lets
     * callers record a line without counting it.
     */
    private void handleBadLine(String content, boolean needIncrement, String errorMsg)
    {
        if (skipBadLines)
        {
            if (outputBadlines)
            {
                writeBadline(content);
            }
            if (needIncrement)
            {
                badLineCount.increment(1);
            }
        }
        else
        {
            LOG.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    protected void prepareAndWriteIndexPuts(Put put, LongWritable offset, Context context) throws IOException, InterruptedException {
        // Does nothing when the table has no indices. The index Puts are computed from the data
        // Put together with the region boundaries and the partial-put flag, and each one is
        // written keyed by its own row.
        if (!indices.isEmpty()) {
            List<Put> indexPuts = HIndexMapReduceUtil.getIndexPut(put, indices, startKeys, endKeys, partialPutAllowed);
            for (Put indexPut : indexPuts) {
                context.write(new ImmutableBytesWritable(indexPut.getRow()), indexPut);
            }
        }
    }

    /**
     * Adds the key values of a row to the put.
     *
     * @param jointByteArray serialized column values of the row; the first value is the schema id.
     */
    private void buildPutsForIndexing(Put put, byte[] rowkey, byte[] jointByteArray) throws IOException
    {
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        builder.mergeFrom(jointByteArray);
        List<ByteString> columnValues = builder.getColumnValueList();
        byte[] id = columnValues.get(0).toByteArray();
        // qualIndex starts at -1, so the first value, the schema id, is skipped and the next value
        // maps to entry 0 of the family/qualifier list. Example: values [id, "a", "", "c"] give
        // cells for pairs 0 and 2. The empty value adds no cell but still advances qualIndex,
        // which keeps later values aligned with their qualifiers.
        int qualIndex = -1;
        for (ByteString columnValue : columnValues)
        {
            // Skipping ID column.
            if (-1 == qualIndex)
            {
                ++qualIndex;
                continue;
            }
            byte[] valueByteArray = columnValue.toByteArray();
            byte[][] familyAndCols;
            if (singleRowKeySchema)
            {
                familyAndCols = famQuas.get(qualIndex);
            }
            else
            {
                // With several schemas, the id selects the list in qualifierMap; that list needs
                // at least as many entries as the row has non-id values, or get throws.
                familyAndCols = qualifierMap.get(Bytes.toString(id)).get(qualIndex);
            }
            byte[] family = familyAndCols[0];
            byte[] columnName = familyAndCols[1];

            // Null or zero-length values add no cell, so empty columns are left out of the row
            // instead of being stored as empty.
            if (null != valueByteArray && 0 != valueByteArray.length)
            {
                KeyValue kv = new KeyValue(rowkey, family, columnName, valueByteArray);
                put.add(kv);
            }
            ++qualIndex;
        }
    }

    /**
     * Buffers a bad line and writes the buffer to the bad lines output when it is full
     * or when content is null.
     */
    private void writeBadline(String content)
    {
        if (null != content)
        {
            badlines.add(content);
        }
        // Passing null forces a write of whatever is buffered, even below the threshold; cleanup
        // relies on this to write the remaining lines.
        if (badlines.size() >= BADLINE_FLUSH_COUNT || null == content)
        {
            try
            {
                for (String badline : badlines)
                {
                    byte[] b = Bytes.toBytes(badline + badlineSeparator);
                    out.write(b, 0, b.length);
                }
            }
            catch (IOException e)
            {
                // A write failure is only logged; the buffer is cleared afterwards either way, so
                // those lines are not retried.
                LOG.error("out.write error while writing badline.");
            }
            badlines.clear();
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException
    {
        LOG.info("write badlines and clean up.");
        // Writes the lines still buffered before the stream is closed; out is null when no
        // bad-lines output was configured.
        writeBadline(null);
        if (null != out)
        {
            out.close();
        }
    }

    public boolean getSkipBadLines()
    {
        return skipBadLines;
    }

    public Counter getBadLineCount()
    {
        return badLineCount;
    }

    public void incrementBadLineCount(int count)
    {
        // badLineCount is assigned in setup, so before then the getter returns null and this
        // method throws NullPointerException.
        badLineCount.increment(count);
    }
}
