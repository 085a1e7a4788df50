/*
 * Builds a MapReduce job that scans one HBase table and turns the mapper's Put output into HFiles
 * under an output directory, ready for bulk loading, rather than writing to the table. main
 * validates the -D options: the column entries, the matching new values and the row-key
 * expression. It then logs the column-to-value pairs. createSubmittableJob opens a connection to
 * check the column families, builds the scan with initScan, and wires up the mapper,
 * PutSortReducer and HFileOutputFormat2. The validation helpers print usage and return -1 or 0
 * instead of throwing, and a failed job setup yields null, which main turns into exit code 1.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.InvokingException;

public class UpdateData {
    /** Name of this 'program'. */
    public static final String NAME = "UpdateData";

    final static String MAPPER_CONF_KEY = "update.mapper.class";

    /**
     * HFile output directory; when unset it defaults to DEFAULT_OUTPUT_PATH followed by the table
     * name.
     */
    final static String OUTPUT_PATH_CONF_KEY = "update.hfile.output";

    /**
     * Rows fetched per scanner RPC.
     */
    final static String SCAN_CACHING_CONF_KEY = "update.scan.caching";

    /**
     * Comma-separated entries of family, family:qualifier or family:qualifier:value.
     */
    final static String COLUMNS_CONF_KEY = "update.qualifier";

    /**
     * New values, one for each entry of COLUMNS_CONF_KEY, in the same order.
     */
    final static String COLUMNS_VALUE_CONF_KEY = "update.qualifier.new.value";

    final static String SCAN_START_ROW = "update.rowkey.start";

    final static String SCAN_STOP_ROW = "update.rowkey.stop";

    final static String SCAN_ROW_VALUE = "update.rowkey.value";

    /**
     * Function name that checkRowKey prefixes with NAME.
     */
    final static String SUBSTRING = "substring";

    final static Class<UpdateMapper> DEFAULT_MAPPER = UpdateMapper.class;

    final static String DEFAULT_OUTPUT_PATH = "/tmp/updatedata/";

    final static int DEFAULT_SCAN_CACHING = 1000;

    private static final Log LOG = LogFactory.getLog(UpdateData.class);

    private static final String SEPARATOR = System.getProperty("line.separator");

    public static Job createSubmittableJob(Configuration conf, String[] args)
            throws IOException, ClassNotFoundException {
        String tableName = args[0];
        // Without the key, the path is the default plus the table name, e.g. table t1 gives
        // /tmp/updatedata/t1; setting the key to an empty string is rejected below.
        String hfileOutPath = conf.get(OUTPUT_PATH_CONF_KEY, DEFAULT_OUTPUT_PATH + tableName);
        if (StringUtils.isEmpty(hfileOutPath)) {
            throw new IOException(OUTPUT_PATH_CONF_KEY + " can not been empty.");
        }
        LOG.info("The table " + ContentUtil.replaceBlank(tableName)
                + "'s update hfile output path is "
                + ContentUtil.replaceBlank(hfileOutPath));
        Job job = null;
        // The connection, table and region locator are closed when this block ends; they are
        // needed only while the job is configured.
        try (Connection connection = ConnectionFactory.createConnection(conf);
             Table table = connection.getTable(TableName.valueOf(tableName));
             RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName))) {
            // An entry naming a missing family raises IOException before any job setup, and the
            // catch below turns that into a null job.
            checkColumnFamilyExists(conf, tableName, table);
            String mapperClassName = conf.get(MAPPER_CONF_KEY);
            // A configured class name is loaded with Class.forName; ClassNotFoundException is not
            // caught here and propagates to main.
            Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : DEFAULT_MAPPER;

            Scan scan = initScan(conf);

            String jarPath = InvokingException.class.getProtectionDomain()
                    .getCodeSource().getLocation().getFile();
            conf.set("tmpjars", "file://" + jarPath);

            job = Job.getInstance(conf, NAME + '_' + tableName);
            job.setJarByClass(mapperClass);

            job.setMapperClass(mapperClass);
            TableMapReduceUtil.initTableMapperJob(tableName,
                    scan, mapperClass, ImmutableBytesWritable.class,
                    Put.class, job);
            // Map output goes through HFileOutputFormat2: configureIncrementalLoad sets up
            // partitioning and sorting by the table's current region boundaries, and
            // PutSortReducer sorts each row's Puts into cells, so each reducer writes HFiles for
            // one region.
            if (hfileOutPath != null) {
                Path outputDir = new Path(hfileOutPath);
                FileOutputFormat.setOutputPath(job, outputDir);

                job.setMapOutputKeyClass(ImmutableBytesWritable.class);
                job.setMapOutputValueClass(Put.class);
                HFileOutputFormat2.configureIncrementalLoad(job, table, locator);
                job.setReducerClass(PutSortReducer.class);
            } else {
                TableMapReduceUtil.initTableReducerJob(tableName, null, job);
                job.setNumReduceTasks(0);
            }

            // Adds the HBase and Hadoop dependency jars, plus the jar of Guava's Function, to the
            // job classpath.
            setDependencyJars(job);
        } catch (IOException e) {
            // Keeps the original error and stack trace, logs it, and returns a null job instead of
            // throwing.
            Exception ex = new Exception(e);
            ex.setStackTrace(e.getStackTrace());
            LOG.warn("Fail to hadnle Table.", ex);
            job = null;
        }
        return job;
    }

    /**
     * For each entry, the text before the first ':' must name one of the table's column families;
     * otherwise usage is printed and IOException is thrown.
     */
    static void checkColumnFamilyExists(Configuration conf, String tableName,
                                        Table table) throws IOException {
        String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
        if (!ContentUtil.hasEmptyString(qualifiersStr)) {
            Set<byte[]> familiesKeys = table.getDescriptor().getColumnFamilyNames();
            String[] columnStr;
            for (String col : qualifiersStr) {
                columnStr = col.split(":");
                if (!familiesKeys.contains(Bytes.toBytes(columnStr[0]))) {
                    String error = "The column family " + columnStr[0] + " specified in "
                            + COLUMNS_CONF_KEY + col + " does not exist in table " + tableName;
                    usage(error);
                    throw new IOException(error);
                }
            }
        }
    }

    static void setDependencyJars(Job job) throws IOException {
        TableMapReduceUtil.addDependencyJars(job);
        TableMapReduceUtil.addDependencyJarsForClasses(job.getConfiguration(),
                Function.class);
    }

    /**
     * init scan
     */
    public static Scan initScan(Configuration conf)
            throws IOException {
        // Defaults to 1000 rows per scanner RPC and can be changed with update.scan.caching.
        int caching = conf.getInt(SCAN_CACHING_CONF_KEY,
                DEFAULT_SCAN_CACHING);

        Scan scan = new Scan();
        scan.setCacheBlocks(false);
        scan.setCaching(caching);

        String startRow = conf.get(SCAN_START_ROW);
        if (!ContentUtil.isEmptyString(startRow)) {
            scan.withStartRow(Bytes.toBytes(startRow));
        }

        String stopRow = conf.get(SCAN_STOP_ROW);
        if (!ContentUtil.isEmptyString(stopRow)) {
            scan.withStopRow(Bytes.toBytes(stopRow));
        }

        String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
        List<byte[][]> qualifiers = new ArrayList<byte[][]>(200);
        // An invalid entry only prints usage and returns -1 here, which can leave the list partly
        // filled; main has already checked the same entries with checkQual.
        checkQual(qualifiersStr, qualifiers);
        getScan(scan, qualifiers);
        return scan;
    }

    static void getScan(Scan scan, List<byte[][]> qualifiers)
            throws IOException {
        for (byte[][] qualifier : qualifiers) {
            // The entry length picks the request: f1:c1 or f1:c1:v asks for that one column, and
            // the value part does not affect the scan; f1 alone asks for the whole family.
            switch (qualifier.length) {
                case 3:
                case 2:
                    scan.addColumn(qualifier[0], qualifier[1]);
                    break;
                case 1:
                    scan.addFamily(qualifier[0]);
                    break;
                default:
                    usage("The columns format is incorrect.");
                    throw new IOException("The columns format is incorrect.");
            }
        }
    }

    /*
     * @param errorMsg Error message.  Can be null.
     */
    private static void usage(final String errorMsg) {
        // Only prints to stderr and returns, so each caller decides whether to return -1 or throw.
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR:  " + errorMsg + SEPARATOR);
        }
        String usage = "Usage: "
                + "-D" + SCAN_START_ROW + "=start "
                + "-D" + SCAN_STOP_ROW + "=stop "
                + "-D" + COLUMNS_CONF_KEY + "=f1:c1,f2:c1 "
                + "-D" + COLUMNS_VALUE_CONF_KEY + "=0,a"
                + " <tablename> " + SEPARATOR
                + "The " + COLUMNS_VALUE_CONF_KEY + " is necessary and must be Correspondence with "
                + COLUMNS_CONF_KEY + SEPARATOR
                + "Other options that may be specified with -D include:" + SEPARATOR
                + "  -D" + MAPPER_CONF_KEY + "=..." + SEPARATOR
                + "  -D" + SCAN_CACHING_CONF_KEY + "=500 (default 1000)" + SEPARATOR
                + "  -D" + OUTPUT_PATH_CONF_KEY + "=/user/output/ (default /tmp/updatedata/)" + SEPARATOR;
        System.err.println(usage);

    }

    private static int checkQual(String[] qualifiersStr, List<byte[][]> qualifiers) {
        // Returns -1 after printing usage when ContentUtil reports the entries as empty.
        if (ContentUtil.hasEmptyString(qualifiersStr)) {
            usage("The update columns is null, "
                    + "Please specify the columns name with -D"
                    + COLUMNS_CONF_KEY + "=cf1:c1, cf3:c1:value");
            return(-1);
        }
        // A null list means the entries are only validated, not collected.
        boolean put2List = null != qualifiers;
        for (int i = 0; i < qualifiersStr.length; i++) {
            String column[] = qualifiersStr[i].split(":");
            byte[][] qualifier = Bytes.toByteArrays(column);
            // Accepts one to three ':' parts, e.g. cf1, cf1:c1 or cf3:c1:value; an entry such as
            // a:b:c:d returns -1 at the first such entry.
            if (3 < qualifier.length|| 1 > qualifier.length) {
                usage("The update columns'format is wrong, " +
                        "Please specify the columns name like -D"
                        + COLUMNS_CONF_KEY + "=cf1:c1, cf3:c1:value");
                return(-1);
            }
            if (put2List) {
                qualifiers.add(qualifier);
            }
        }
        return(0);
    }

    @VisibleForTesting
    public static int checkQual(String[] qualifiersStr) {
        // Validation-only overload used by main before any job setup.
        return(checkQual(qualifiersStr, null));
    }

    @VisibleForTesting
    public static int checkRowKey(Configuration conf) {
        String rowkeyExp = conf.get(SCAN_ROW_VALUE);
        if (!ContentUtil.isEmptyOrNullString(rowkeyExp)) {
            // Prefixes every 'substring' with 'UpdateData.' and compiles the result with El,
            // returning -1 on a syntax error; the rewritten text is stored back in the
            // configuration for the tasks.
            rowkeyExp = rowkeyExp.replaceAll(SUBSTRING, NAME + '.' + SUBSTRING);
            try {
                new El(rowkeyExp);
            } catch (ElException e) {
                usage("Illegal rowkey value expression.");
                return -1;
            }
            conf.set(SCAN_ROW_VALUE, rowkeyExp);
        }
        return 0;
    }

    @VisibleForTesting
    public static int checkNewValue(String[] qualifiersStr, String[] valuesStr) {
        if (ContentUtil.hasEmptyString(valuesStr)) {
            usage("The update new values is null, "
                    + "Please specify the new value with -D"
                    + COLUMNS_VALUE_CONF_KEY + "=0, a (need, must be Correspondence with "
                    + COLUMNS_CONF_KEY + ").");
            return -1;
        }
        // Values pair with entries by position, so the counts must match, e.g. f1:c1,f2:c1 needs
        // two values such as 0,a.
        if (qualifiersStr.length != valuesStr.length) {
            usage("The columns new value must be Correspondence with columns name.");
            return -1;
        }
        return 0;
    }

    public static void main(String[] args)
            throws IOException, ClassNotFoundException, InterruptedException {
        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();
        // Exactly one argument, the table name, must remain after the generic -D options are
        // consumed.
        if (1 != otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            System.exit(-1);
        }

        String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
        if (-1 == checkQual(qualifiersStr)) {
            // The test marker skips System.exit here so a test caller regains control; no other
            // check in main honours it.
            if ("hbase.test.avoid.system.exit".equals(args[0])) {
                return;
            }
            System.exit(-1);
        }

        String[] valuesStr = conf.getStrings(COLUMNS_VALUE_CONF_KEY);
        if (-1 == checkNewValue(qualifiersStr, valuesStr)) {
            System.exit(-1);
        }
        if (-1 == checkRowKey(conf)) {
            System.exit(-1);
        }
        StringBuilder logStr = new StringBuilder("Update column and value are : ");
        // For f1:c1,f2:c1 with 0,a this builds 'f1:c1=0,f2:c1=a,' and substring drops the final
        // comma; checkNewValue has ensured both arrays have the same length.
        for (int i = 0; i < valuesStr.length; i++) {
            logStr.append(qualifiersStr[i]).append("=");
            logStr.append(valuesStr[i]).append(",");
        }
        LOG.info(logStr.substring(0, logStr.length() - 1));

        Job job = createSubmittableJob(conf, otherArgs);
        // A null job means setup failed and was logged in createSubmittableJob; both that and a
        // failed run exit with 1.
        if (null == job || !job.waitForCompletion(true)) {
            System.exit(1);
        }

    }
}
