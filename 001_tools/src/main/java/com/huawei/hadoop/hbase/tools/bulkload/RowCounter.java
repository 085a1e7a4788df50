/*
 * Counts the rows of one HBase table with a map-only MapReduce job that writes no records; the
 * total is kept in the ROWS job counter. main reads the -D options into the configuration, takes
 * the table name as the only remaining argument, and validates the row-key expression and the
 * column entries. createSubmittableJob then builds the job around the scan from initScan. Each
 * mapper reads the same configuration keys again in setup, so the tasks evaluate the expression as
 * rewritten by checkRowKey. A row is counted when it passes the optional expression and, if column
 * entries were given, at least one of them.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.expression.CustomStringHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.output.NullOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.InvokingException;
import org.nutz.lang.Lang;

public class RowCounter {
    /** Name of this 'program'. */
    public static final String NAME = "rowcounter2";

    /**
     * Comma-separated family:qualifier:value entries, e.g. f3:age:25; used both to narrow the scan
     * and to test each row in the mapper.
     */
    final static String COLUMNS_CONF_KEY = "counter.qualifier";

    final static String COUNTER_TABLE_NAME = "counter.tablename";

    final static String SCAN_START_ROW = "counter.rowkey.start";

    final static String SCAN_STOP_ROW = "counter.rowkey.stop";

    /**
     * Row-key filter expression; checkRowKey rewrites it in the configuration before the job is
     * built.
     */
    final static String SCAN_ROW_VALUE = "counter.rowkey.value";

    /**
     * Function name that checkRowKey prefixes with NAME, so calls resolve against the row-key
     * handler the mapper binds under NAME.
     */
    final static String SUBSTRING = "substring";

    private static final Log LOG = LogFactory.getLog(RowCounter.class);

    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Mapper that runs the count.
     */
    static class RowCounterMapper
            extends TableMapper<ImmutableBytesWritable, Result> {

        private static final Log LOG = LogFactory.getLog(RowCounterMapper.class);

        /** Counter enumeration to count the actual rows. */
        public static enum Counters {
            ROWS
        }

        /**
         * Parsed column entries, each holding family, qualifier and value bytes; filled in setup
         * and left empty when no entries are configured.
         */
        private List<byte[][]> qualifiers = null;

        /**
         * Compiled row-key expression; non-null only when one is configured, and map binds the row
         * key into elContext before each evaluation.
         */
        private El expressionHandler = null;

        private org.nutz.lang.util.Context elContext = null;

        /**
         * Maps the data.
         *
         * @param row  The current table row key.
         * @param value  The columns.
         * @param context  The current context.
         * @throws IOException When something is broken with the data.
         * @see org.apache.hadoop.mapreduce.Mapper#map(java.lang.Object,
         *      java.lang.Object, org.apache.hadoop.mapreduce.Mapper.Context)
         */
        @Override
        @SuppressWarnings("rawtypes")
        public void map(ImmutableBytesWritable row, Result value, Context context)
                throws IOException {
            try {
                if (null != expressionHandler) {
                    // Binds the row key's string under NAME, so the rewritten
                    // rowcounter2.substring(...) calls act on this row.
                    elContext.set(NAME, new CustomStringHandler(Bytes.toString(row.get())));
                    // A result that is not a Boolean raises ClassCastException, which is caught
                    // below; the row is then logged and not counted.
                    boolean flag = (Boolean) expressionHandler.eval(elContext);
                    if (!flag) {
                        return;
                    }
                }
                // With column entries, the row is counted when ContentUtil.checkTargetColumn first
                // accepts one of them, and the break keeps a row that matches several entries from
                // being counted more than once.
                if (!qualifiers.isEmpty()) {
                    for (byte[][] qualifier : qualifiers) {
                        if (ContentUtil.checkTargetColumn(value,
                                qualifier[0], qualifier[1], qualifier[2])) {
                            context.getCounter(Counters.ROWS).increment(1L);
                            break;
                        }
                    }
                } else {
                    context.getCounter(Counters.ROWS).increment(1L);
                }
            } catch (InvokingException e) {
                // Expression failures are logged for each row and the row is skipped, so the task
                // keeps running.
                LOG.error("Error : Invalid rowkey value expression. "
                        + "Correct format is like this -D"
                        + SCAN_ROW_VALUE
                        + "=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\""
                        + ContentUtil.fixExceptionToIOE(e));
            } catch (ClassCastException e) {
                LOG.error("Error : Invalid rowkey value expression. "
                        + "Correct format is like this -D"
                        + SCAN_ROW_VALUE
                        + "=\"substring(1,4) == 'abc' || substring(2,5) == 'bcd'\""
                        + ContentUtil.fixExceptionToIOE(e));
            }
        }

        /**
         * Setup job.
         *
         * @param context  The context.
         */
        @SuppressWarnings("rawtypes")
        @Override
        protected void setup(Context context) {
            Configuration conf = context.getConfiguration();
            // Entries are parsed again here because the task only sees the configuration, not the
            // list that initScan built on the client.
            qualifiers = new ArrayList<byte[][]>(16);
            String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
            if (!ContentUtil.hasEmptyString(qualifiersStr)) {
                for (int i = 0; i < qualifiersStr.length; i++) {
                    String[] column = qualifiersStr[i].split(":");
                    byte[][] qualifier = Bytes.toByteArrays(column);
                    // Each entry must split on ':' into exactly three parts, e.g. f3:age:25; any
                    // other shape stops the task with BulkloadRuntimeException.
                    if (3 != qualifier.length || 1 > qualifier.length) {
                        throw new BulkloadRuntimeException("The columns' format is incorrect.");
                    }
                    qualifiers.add(qualifier);
                }
            }
            String expression = conf.get(SCAN_ROW_VALUE);
            if (!ContentUtil.isEmptyOrNullString(expression)) {
                expressionHandler = new El(expression);
                elContext = Lang.context();
            }
            // Starts this task's ROWS counter at zero before any row is mapped.
            context.getCounter(Counters.ROWS).setValue(0L);
        }

    }

    /**
     * Sets up the actual job.
     *
     * @param conf  The current configuration.
     * @param args  The command line parameters.
     * @return The newly created job.
     * @throws IOException When setting up the job fails.
     */
    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException {
        String tableName = args[0];

        Scan scan = initScan(conf);

        // Ships the jar that holds the nutz expression classes with the job through tmpjars, so
        // the tasks can load El.
        String jarPath = InvokingException.class.getProtectionDomain()
                .getCodeSource().getLocation().getFile();
        conf.set("tmpjars", "file://" + jarPath);

        // Job name is NAME plus the table, e.g. rowcounter2_t1.
        Job job = Job.getInstance(conf, NAME + "_" + tableName);
        job.setJarByClass(RowCounter.class);
        // With NullOutputFormat and no reducers nothing is written; the only result is the ROWS
        // counter.
        job.setOutputFormatClass(NullOutputFormat.class);
        TableMapReduceUtil.initTableMapperJob(tableName,
                scan, RowCounterMapper.class, ImmutableBytesWritable.class,
                Result.class, job);
        job.setNumReduceTasks(0);
        return job;
    }

    /**
     * init scan
     */
    public static Scan initScan(Configuration conf)
            throws IOException {

        Scan scan = new Scan();
        // Block caching is off, so this one-time pass over the table does not fill the region
        // servers' block cache.
        scan.setCacheBlocks(false);

        String startRow = conf.get(SCAN_START_ROW);
        // The start row is inclusive and the stop row exclusive; an unset key leaves that side of
        // the scan open.
        if (!ContentUtil.isEmptyString(startRow)) {
            scan.withStartRow(Bytes.toBytes(startRow));
        }

        String stopRow = conf.get(SCAN_STOP_ROW);
        if (!ContentUtil.isEmptyString(stopRow)) {
            scan.withStopRow(Bytes.toBytes(stopRow));
        }

        List<byte[][]> qualifiers = new ArrayList<byte[][]>(16);
        // Validates and collects the column entries; a malformed entry makes usage throw
        // IOException.
        checkQual(conf, qualifiers);

        for (byte[][] qualifier : qualifiers) {
            // Only family:qualifier is requested, and the value part is left to the mapper; rows
            // that hold none of the listed columns return no cells and never reach the mapper.
            scan.addColumn(qualifier[0], qualifier[1]);
        }
        return scan;
    }

    /*
     * @param errorMsg Error message.  Can be null.
     */
    private static void usage(final String errorMsg) throws IOException {
        // Prints the error and the usage text to stderr, then always throws IOException, so every
        // caller stops here on bad input.
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR:  " + errorMsg + SEPARATOR);
        }
        String usage = "Usage: <tablename> " + SEPARATOR

                + "Other options that may be specified with -D include:" + SEPARATOR
                + "  -D" + SCAN_START_ROW + "=\"start\"  " + "-D" + SCAN_STOP_ROW + "=\"stop\"  "
                + "-D" + COLUMNS_CONF_KEY + "=\"f3:age:25\"" + SEPARATOR
                + "  -D" + SCAN_ROW_VALUE + "=\"substring(0,2) == 'mi' || substring(0,3) == 'mid'\""
                + SEPARATOR + ')' + SEPARATOR;
        System.err.println(usage);
        throw new IOException(usage);

    }

    private static void checkRowKey(Configuration conf)
            throws IOException {
        String rowkeyExp = conf.get(SCAN_ROW_VALUE);
        if (!ContentUtil.isEmptyOrNullString(rowkeyExp)) {
            // Prefixes every 'substring' with 'rowcounter2.', e.g. substring(0,2) == 'mi' becomes
            // rowcounter2.substring(0,2) == 'mi'. Compiling with El only checks the syntax, and
            // the rewritten text is stored back for the mappers.
            rowkeyExp = rowkeyExp.replaceAll(SUBSTRING, NAME + '.' + SUBSTRING);
            try {
                new El(rowkeyExp);
            } catch (ElException e) {
                usage("Illegal rowkey value expression.");
            }
            conf.set(SCAN_ROW_VALUE, rowkeyExp);
        }
    }

    private static void checkQual(Configuration conf, List<byte[][]> qualifiers)
            throws IOException {
        String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
        if (ContentUtil.hasEmptyString(qualifiersStr)) {
            return;
        }
        boolean put2List = !ContentUtil.isNullList(qualifiers);
        for (int i = 0; i < qualifiersStr.length; i++) {
            String[] column = qualifiersStr[i].split(":");
            byte[][] qualifier = Bytes.toByteArrays(column);
            // Each entry needs exactly three ':' parts; because usage throws, checking stops at
            // the first bad entry.
            if (3 != qualifier.length) {
                usage("The specified columns'format is wrong, "
                        + "Please specify the columns name like -D"
                        + COLUMNS_CONF_KEY + "=cf3:c1:value");
            }
            if (put2List) {
                qualifiers.add(qualifier);
            }
        }
    }

    private static void checkQual(Configuration conf)
            throws IOException {
        checkQual(conf, null);
    }

    /**
     * Main entry point.
     *
     * @param args  The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly one argument, the table name, must remain after the generic -D options are
        // consumed.
        if (1 != otherArgs.length) {
            usage("Wrong number of parameters: " + otherArgs.length);
        }
        // Both checks run on the client before the job is built, so a bad expression or column
        // entry fails here instead of in every task.
        checkRowKey(conf);
        checkQual(conf);
        Job job = createSubmittableJob(conf, otherArgs);
        // When the first raw argument equals this marker, the job is built but never run and
        // System.exit is not called; otherwise the process exits with 0 on success and 1 on
        // failure.
        if (!"hbase.test.avoid.system.exit".equals(args[0])) {
            System.exit(job.waitForCompletion(true) ? 0 : 1);
        }
    }
}
