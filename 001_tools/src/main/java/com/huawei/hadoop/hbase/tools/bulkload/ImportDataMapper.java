/*
 * Parses delimited text lines into HBase row key bytes and packed column bytes, and emits one pair
 * for each regulation that a line satisfies. setup runs in a fixed order: doSetup reads the
 * separator and the flags that the regulation parser and the handler setup depend on, then the row
 * key and composite handlers are built, then bad-line output is prepared. map splits each line and
 * tries it against every regulation whose column count equals the line's field count. A failing
 * line is counted and buffered for a per-attempt HDFS file, or it fails the task when skipping is
 * off. cleanup flushes the buffered lines and closes that file.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Counter;
import org.apache.hadoop.mapreduce.Mapper;
import org.nutz.el.ElException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MapReduce Mapper Class for ImportData<br>
 */
public class ImportDataMapper extends Mapper<LongWritable, Text, ImmutableBytesWritable, ImmutableBytesWritable> {

    private static final Logger LOG = LoggerFactory.getLogger(ImportDataMapper.class);
    
    // number of buffered badlines that triggers a flush, 2^19
    private static final int BADLINE_FLUSH_COUNT = 1 << 19;
    
    /**
     * Decoded form of the Base64 import.separator setting; a tab when the setting is absent.
     */
    private String separator;
    
    // If set skipBadlines as true, this job will skip badlines when
    // encountered. If set outputBadlines true then will save the badlines
    // to HDFS
    private boolean skipBadLines;
    /**
     * True only when bad lines are skipped and an output directory is configured; it is the only
     * case in which out is created.
     */
    private boolean outputBadlines;

    // For concat and output badlines
    private String badlineSeparator = System.getProperty("line.separator");
    
    private Configuration conf = null;

    /**
     * Rules built from the job configuration; a line is tried against each rule whose column count
     * equals the line's field count.
     */
    private RegulationDomain[] regulations;

    // For output badlines
    private Path badlinesOutPath;
    private Counter badLineCount;
    /**
     * Bad lines are held here in arrival order until BADLINE_FLUSH_COUNT of them accumulate or
     * cleanup runs.
     */
    private List<String> badlines = new ArrayList<String>(16);
    
    // If the rowkey and composite columns are user defined
    private boolean isUserDefinedRowkey;
    private boolean isUserDefinedComposite;

    // Badlines writer to hdfs
    private OutputStream out;
    private int bufferSize;
    private FileSystem fs;

    // For different types of rowkey and composite columns
    private RowkeyHandlerInterface rowkeyHandler = null;
    /**
     * Remains null unless a user composite class is configured, and in that case it reaches
     * getColumnsBytes as null.
     */
    private CompositeHandlerInterface compositeHandler = null;
    private DefaultHandler defaultHandler = null;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {
        LOG.info("Setup map configuration.");
        conf = context.getConfiguration();
        // Must run before the parser call, because it sets the two user-defined flags passed to
        // getRegulations and the skip flag that setupBadlines reads.
        doSetup();
        ImportData.Parser parser = new ImportData.Parser(conf);
        regulations = parser.getRegulations(isUserDefinedRowkey, isUserDefinedComposite);
        setupRowkey();
        setupComposite();
        defaultHandler = new DefaultHandler();
        setupBadlines(context);
    }

    private void setupRowkey() {
        if (isUserDefinedRowkey) {
            String rowkeyClassName = conf.get("import.rowkey.class");
            try {
                // Loads the named class through the thread context class loader and calls its
                // no-argument constructor; any failure is wrapped in BulkloadRuntimeException and
                // aborts setup.
                rowkeyHandler = (RowkeyHandlerInterface) (Class.forName(rowkeyClassName, true, Thread.currentThread().getContextClassLoader()).newInstance());
            }
            catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
            catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
            catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Can't find user-defined rowkey class.", e);
            }
        }
        else {
            // Without a user class, the built-in handler also produces the row keys.
            rowkeyHandler = new DefaultHandler();
        }
    }

    private void setupComposite() {
        if (isUserDefinedComposite) {
            String compositeClassName = conf.get("import.composite.column.class");
            try {
                compositeHandler = (CompositeHandlerInterface) (Class.forName(compositeClassName, true, Thread.currentThread().getContextClassLoader()).newInstance());
            }
            catch (InstantiationException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
            catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
            catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException("Can't find user-defined composite columns class.", e);
            }
        }
    }

    protected void setupBadlines(Context context) throws IOException {
        LOG.info("Setup badline output.");
        if (null == context) {
            throw new BulkloadRuntimeException("Context is null. This should happen.");
        }
        // The counter is fetched even when bad lines are not skipped, although handleBadLine
        // increments it only while skipping.
        badLineCount = context.getCounter("ImportData", "Bad Lines");

        if (skipBadLines) {
            String badlineOutput = conf.get("import.bad.lines.output");
            outputBadlines = !ContentUtil.isEmptyString(badlineOutput);

            if (outputBadlines) {
                // One file per task attempt under the configured directory, so two attempts never
                // write to the same file; create with true overwrites an existing file.
                badlinesOutPath = new Path(new Path(badlineOutput), String.valueOf(context.getTaskAttemptID()));
                fs = badlinesOutPath.getFileSystem(conf);
                bufferSize = conf.getInt("import.bad.lines.buffersize", ImportData.DEFAULT_BUFFER_SIZE);
                out = fs.create(badlinesOutPath, true, bufferSize);
            }
        }
    }

    protected void doSetup() {
        separator = conf.get("import.separator");
        if (null == separator) {
            separator = "\t";
        }
        else {
            // The setting holds Base64 text, e.g. "LA==" decodes to a comma; malformed text makes
            // decode throw IllegalArgumentException, which fails setup.
            byte[] decodeSep = Base64.getDecoder().decode(separator);
            if (null == decodeSep) {
                separator = "\t";
            }
            else {
                separator = Bytes.toString(decodeSep);
            }
        }
        // Skipping is on by default, and both user-defined flags are off by default.
        skipBadLines = conf.getBoolean("import.skip.bad.lines", true);
        isUserDefinedRowkey = conf.getBoolean("user.defined.rowkey", false);
        isUserDefinedComposite = conf.getBoolean("user.defined.composite.column", false);
    }

    /**
     * Splits the line by the separator and emits it for every regulation whose
     * column count matches; lines that match no regulation are treated as bad lines.
     */
    @Override
    protected void map(LongWritable offset, Text value, Context context) throws IOException {
        String content = value.toString();
        // An empty line cannot satisfy any regulation, so it is handled as a bad line before
        // splitting.
        if (ContentUtil.isEmptyString(content)) {
            String errorMsg = "Error : Found a empty line.";
            handleBadLine(content, true, errorMsg);
            return;
        }
        List<String> colsValues = ContentUtil.devideString(content, separator);
        if (colsValues.isEmpty()) {
            String errorMsg = "Error : Invalid line format.";
            handleBadLine(content, true, errorMsg);
            return;
        }
        String[] values = colsValues.toArray(new String[colsValues.size()]);
        int matchCount = 0;

        // Starts at zero; every regulation whose column count matches increments it, whether or
        // not that regulation emits anything.
        matchCount = getMatchCount(context, content, values, matchCount);

        // None of the rules match, so the line is handled as a bad line.
        if (0 == matchCount) {
            LOG.info("No any rule match. Src data has {} columns.", values.length);
            String errorMsg = "Invalid line format, the line is : " + content + ". No any rule match.";
            handleBadLine(content, true, errorMsg);
        }
    }

    /**
     * A line can be emitted once for each matching regulation and counted as bad once for each
     * failing one; e.g. a 3-field line with regulations of 3, 3 and 4 columns is tried twice and
     * yields up to two outputs.
     */
    private int getMatchCount(Context context, String content, String[] values, int matchCount) throws IOException {
        for (RegulationDomain regulation : regulations) {
            if (values.length == regulation.getColumnsNum()) {
                matchCount++;
                try {
                    if (regulation.isHasBadlines()) {
                        // Only regulations that declare bad-line rules run this check, and a hit
                        // moves straight on to the next regulation.
                        boolean isBadline = defaultHandler.isBadlines(values, regulation);
                        if (isBadline) {
                            String errorMsg = "Error : Invalid line format, the line is :" + content;
                            handleBadLine(content, true, errorMsg);
                            continue;
                        }
                    }
                    // A null row key, or null column bytes, marks the line bad for this regulation
                    // only.
                    byte[] rowkey = rowkeyHandler.getRowkeyBytes(values, regulation);
                    if (null == rowkey) {
                        LOG.debug("BadLine with rowkey as null, content: {}", content);
                        LOG.error("Builder rowKey bytes error.");
                        String errorMsg = "Error : Invalid line format, the line is :" + content;
                        handleBadLine(content, true, errorMsg);
                    }
                    else {
                        byte[] jointByteArray = defaultHandler.getColumnsBytes(values, regulation, compositeHandler);
                        if (null == jointByteArray) {
                            LOG.debug("BadLine with column value as null, content: {}", content);
                            LOG.error("Builder column value bytes error.");
                            String errorMsg = "Error : Invalid line format, the line is :" + content;
                            handleBadLine(content, true, errorMsg);
                        }
                        else {
                            context.write(new ImmutableBytesWritable(rowkey),new ImmutableBytesWritable(jointByteArray));
                        }
                    }
                }
                catch (BadlinesException ex) {
                    // Bad data reported by a handler takes the normal bad-line path, so
                    // skipBadLines decides whether it is skipped or fatal.
                    LOG.error("Badline. {}", ContentUtil.fixExceptionToIOE(ex).toString());
                    String errorMsg = "Error : Invalid line format, the line is :" + content + ". " + ContentUtil.fixExceptionToIOE(ex);
                    handleBadLine(content, true, errorMsg);
                }
                catch (ElException ex) {
                    // Expression errors fail the task even when bad lines are skipped, because
                    // they come from the configuration rather than the data.
                    LOG.error("ElException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ContentUtil.fixExceptionToIOE(ex));
                }
                catch (RuntimeException ex) {
                    LOG.error("RuntimeException : Invalid rowkey/badlines expression.");
                    throw new IllegalArgumentException("Error : Invalid rowkey/badlines expression. " + ContentUtil.fixExceptionToIOE(ex));
                }
                catch (Exception ex) {
                    // Other checked exceptions, including InterruptedException from context.write,
                    // are rethrown as IOException, which map declares.
                    throw new IOException(ex);
                }
            }
        }
        return matchCount;
    }

    private void handleBadLine(String content, boolean needIncrement, String errorMsg) {
        // With skipping on, the line is written only if an output path was set, and it is counted
        // in either case; with skipping off, the first bad line fails the task.
        if (skipBadLines) {
            if (outputBadlines) {
                writeBadline(content);
            }
            if (needIncrement) {
                badLineCount.increment(1);
            }
        }
        else {
            LOG.error(errorMsg);
            throw new IllegalArgumentException(errorMsg);
        }
    }

    private void writeBadline(String content) {
        if (null != content) {
            badlines.add(content);
        }
        // A null content is the flush signal from cleanup; when the list is empty the loop never
        // touches out, so the flush is harmless when no file was opened.
        if (badlines.size() >= BADLINE_FLUSH_COUNT || null == content) {
            try {
                for (String badline : badlines) {
                    // Each line gets the platform line separator appended and is encoded as UTF-8.
                    byte[] b = Bytes.toBytes(badline + badlineSeparator);
                    out.write(b, 0, b.length);
                }
            }
            catch (IOException e) {
                LOG.error("out.write error while writing badline into HDFS.");
            }
            // The buffer is cleared after a write attempt whether or not the attempt succeeded.
            badlines.clear();
        }
    }

    @Override
    protected void cleanup(Context context) throws IOException, InterruptedException {
        LOG.info("write badlines and clean up.");
        // Flushes the lines still buffered below the threshold before the stream is closed.
        writeBadline(null);
        // out exists only when bad lines are being written to HDFS.
        if (null != this.out) {
            this.out.close();
        }
    }

    public boolean getSkipBadLines() {
        return skipBadLines;
    }

    public Counter getBadLineCount() {
        return badLineCount;
    }

    public void incrementBadLineCount(int count) {
        badLineCount.increment(count);
    }
}
