/*
 * Command-line MapReduce tool that turns the rows in a row key range of one table into Delete
 * mutations. main parses the generic -D options and checks the row range and the optional row key
 * expression with checkRowKey. It then checks the column specs with checkQual, and finally builds
 * the job with createSubmittableJob and waits for it. checkRowKey stores the range in static
 * fields that initScan reads later, so checkRowKey must run first in the same JVM. The job scans
 * the range with a configurable mapper that emits Delete values keyed by row. It sets up HFile
 * output partitioned by the table's current regions, with DeleteSortReducer as the reducer.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.InvokingException;

public class DeleteData
{
  public static final String NAME = "DeleteData";
  /**
   * These configuration keys are read from -D options. checkRowKey rewrites the value under
   * delete.rowkey.value before the job is built, so tasks see the rewritten expression.
   */
  static final String MAPPER_CONF_KEY = "delete.mapper.class";
  static final String SCAN_CACHING_CONF_KEY = "delete.scan.caching";
  static final String OUTPUT_PATH_CONF_KEY = "delete.hfile.output";
  static final String COLUMNS_CONF_KEY = "delete.qualifier";
  static final String DELETE_TABLE_NAME = "delete.tablename";
  static final String SCAN_START_ROW = "delete.rowkey.start";
  static final String SCAN_STOP_ROW = "delete.rowkey.stop";
  static final String SCAN_ROW_VALUE = "delete.rowkey.value";
  /**
   * Function name in the row key expression that checkRowKey prefixes with DeleteData and a dot.
   */
  static final String SUBSTRING = "substring";
  static final Class<DeleteMapper> DEFAULT_MAPPER = DeleteMapper.class;

  /**
   * The table name is appended, so table t1 writes under /tmp/deletedata/t1 unless
   * delete.hfile.output is set.
   */
  static final String DEFAULT_OUTPUT_PATH = "/tmp/deletedata/";
  static final int DEFAULT_SCAN_CACHING = 1000;
  static final String HBASE_CLIENT_KEYTAB_FILE = "username.client.keytab.file";
  static final String HBASE_CLIENT_KERBEROS_PRINCIPAL = "username.client.kerberos.principal";
  private static final Log LOG = LogFactory.getLog(DeleteData.class);
  private static final String SEPARATOR = System.getProperty("line.separator");
  /**
   * Set only by checkRowKey and read by initScan.
   */
  private static String startRow;
  private static String stopRow;

  public static Job createSubmittableJob(Configuration conf,
    String[] args)
    throws IOException, ClassNotFoundException
  {
    // The single remaining argument is the table name; it is also stored in the configuration,
    // which the job copies for its tasks.
    String tableName = args[0];
    conf.set(DELETE_TABLE_NAME, tableName);

    // The connection, table and locator are closed when the method returns; they are needed only
    // while the job is being configured.
    try (Connection connection = ConnectionFactory.createConnection(conf);
      Table table = connection.getTable(TableName.valueOf(tableName));
      RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName)))
    {
      UpdateData.checkColumnFamilyExists(conf, tableName, table);

      String hfileOutPath = conf.get(OUTPUT_PATH_CONF_KEY, DEFAULT_OUTPUT_PATH + tableName);
      LOG.info("The table " + ContentUtil.replaceBlank(tableName) + "'s delete hfile output path is " + ContentUtil.replaceBlank(hfileOutPath));

      String mapperClassName = conf.get(MAPPER_CONF_KEY);
      // A mapper named by delete.mapper.class must be on the classpath, or Class.forName throws
      // ClassNotFoundException.
      Class mapperClass = mapperClassName != null ? Class.forName(mapperClassName) : DEFAULT_MAPPER;

      Scan scan = initScan(conf);

      // ship the jar that contains the nutz library with the job
      String jarPath = InvokingException.class.getProtectionDomain().getCodeSource().getLocation().getFile();
      conf.set("tmpjars", "file://" + jarPath);

      Job job = Job.getInstance(conf, NAME + "_" + tableName);
      job.setJarByClass(DeleteData.class);

      job.setMapperClass(mapperClass);

      TableMapReduceUtil.initTableMapperJob(tableName, scan, mapperClass, ImmutableBytesWritable.class, Delete.class, job);

      if (hfileOutPath != null)
      {
        Path outputDir = new Path(hfileOutPath);
        FileOutputFormat.setOutputPath(job, outputDir);
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(Delete.class);

        // configureIncrementalLoad partitions the map output by the table's region boundaries and
        // sets one reduce task per region. The reducer is set after this call, so
        // DeleteSortReducer is the one the job uses.
        HFileOutputFormat2.configureIncrementalLoad(job, table, locator);
        job.setReducerClass(DeleteSortReducer.class);
      }
      else
      {
        TableMapReduceUtil.initTableReducerJob(tableName, null, job);
        job.setNumReduceTasks(0);
      }

      LOG.info("job.getReduceClass : " + job.getReducerClass());
      UpdateData.setDependencyJars(job);
      return job;
    }
  }

  public static Scan initScan(Configuration conf)
    throws IOException
  {
    int caching = conf.getInt(SCAN_CACHING_CONF_KEY, DEFAULT_SCAN_CACHING);
    Scan scan = new Scan();
    // Block caching is off for this full-range scan. caching sets how many rows each RPC fetches,
    // 1000 by default.
    scan.setCacheBlocks(false);
    scan.setCaching(caching);

    // Relies on checkRowKey having set startRow and stopRow. The stop row is exclusive, so start a
    // and stop b cover keys from a up to, but not including, b.
    scan.withStartRow(Bytes.toBytes(startRow));
    scan.withStopRow(Bytes.toBytes(stopRow));

    // Each element is one column spec split on colons and holds one to three byte arrays.
    List<byte[][]> qualifiers = new ArrayList<>(200);
    // The format result is not used here; main runs checkQual(conf) before the job is built.
    checkQual(conf, qualifiers);
    UpdateData.getScan(scan, qualifiers);
    return scan;
  }

  private static void usage(String errorMsg)
  {
    // The error line is printed only for a non-empty message; the usage text always follows on
    // standard error.
    if ((errorMsg != null) && (errorMsg.length() > 0)) {
      System.err.println("ERROR:  " + errorMsg + SEPARATOR);
    }
    String usage = "Usage: -D" + SCAN_START_ROW + "=\"start\" -D" + SCAN_STOP_ROW + "=\"stop\" <tablename> " + SEPARATOR
        + "Other options that may be specified with -D include:" + SEPARATOR
        + "  -D" + COLUMNS_CONF_KEY + "=\"f1,f2:name,f3:age:25\"" + SEPARATOR
        + "  -D" + SCAN_ROW_VALUE + "=\"substring(0,2) == 'mi' || substring(0,3) == 'mid'\"" + SEPARATOR
        + "  -D" + MAPPER_CONF_KEY + "=..." + SEPARATOR
        + "  -D" + SCAN_CACHING_CONF_KEY + "=\"500\" (default " + DEFAULT_SCAN_CACHING + ")" + SEPARATOR
        + "  -D" + OUTPUT_PATH_CONF_KEY + "=\"/user/output/\" (default " + DEFAULT_OUTPUT_PATH + ')' + SEPARATOR;

    System.err.println(usage);
  }

  @VisibleForTesting
  public static int checkRowKey(Configuration conf)
  {
    startRow = conf.get(SCAN_START_ROW);
    stopRow = conf.get(SCAN_STOP_ROW);
    // Both ends of the range are required; a missing or empty one prints usage and returns -1.
    if ((ContentUtil.isEmptyString(startRow)) || (ContentUtil.isEmptyString(stopRow)))
    {
      usage("Need to assign the rowkey range to delete.");
      return -1;
    }

    String rowkeyExp = conf.get(SCAN_ROW_VALUE);
    // An expression given as the text null is treated as absent.
    if (!ContentUtil.isEmptyOrNullString(rowkeyExp))
    {
      // Every occurrence is prefixed, so "substring(0,2) == 'mi'" becomes
      // "DeleteData.substring(0,2) == 'mi'".
      rowkeyExp = rowkeyExp.replaceAll(SUBSTRING, NAME + '.' + SUBSTRING);
      try
      {
        // Compiling the expression only checks its syntax; the compiled result is discarded, and a
        // parse failure is reported through usage.
        new El(rowkeyExp);
      }
      catch (ElException e)
      {
        usage("Illegal rowkey value expression.");
        return -1;
      }
      // The rewritten expression replaces the original, so later readers of the configuration get
      // the prefixed form.
      conf.set(SCAN_ROW_VALUE, rowkeyExp);
    }
    return 0;
  }

  private static int checkQual(Configuration conf, List<byte[][]> qualifiers)
  {
    // getStrings splits on commas, so "f1,f2:name,f3:age:25" gives three specs.
    String[] qualifiersStr = conf.getStrings(COLUMNS_CONF_KEY);
    // A missing option, or any empty spec, returns 0 and adds nothing.
    if (ContentUtil.hasEmptyString(qualifiersStr)) {
      return 0;
    }

    // a null list means only validate the format
    boolean put2List = null != qualifiers;
    for (int i = 0; i < qualifiersStr.length; i++)
    {
      // A spec such as "f3:age:25" splits into family f3, qualifier age and value 25.
      String[] column = qualifiersStr[i].split(":");
      byte[][] qualifier = Bytes.toByteArrays(column);
      // More than three colon-separated parts cannot be a family, qualifier and value, so the spec
      // is rejected with usage and -1.
      if (3 < qualifier.length)
      {
        usage("The delete columns'format is wrong, Please specify the columns name like -D" + COLUMNS_CONF_KEY + "=cf1:c1, cf2, cf3:c1:value");
        return -1;
      }

      // A null list means the specs are only validated and not collected.
      if (put2List)
      {
        qualifiers.add(qualifier);
      }
    }
    return 0;
  }

  @VisibleForTesting
  public static int checkQual(Configuration conf)
  {
    return checkQual(conf, null);
  }

  public static void main(String[] args)
    throws IOException, ClassNotFoundException, InterruptedException
  {
    Configuration conf = HBaseConfiguration.create();
    GenericOptionsParser parser = new GenericOptionsParser(conf, args);

    String[] otherArgs = parser.getRemainingArgs();
    // Exactly one non-option argument, the table name, must remain after GenericOptionsParser
    // removes the -D and other generic options.
    if (1 != otherArgs.length)
    {
      usage("Wrong number of arguments: " + otherArgs.length);
      System.exit(-1);
    }

    if (-1 == checkRowKey(conf))
    {
      // When the first raw argument is this marker, a failed row key check returns instead of
      // exiting the JVM.
      if ("hbase.test.avoid.system.exit".equals(args[0])) {
        return;
      }
      System.exit(-1);
    }

    if (-1 == checkQual(conf)) {
      System.exit(-1);
    }

    Job job = createSubmittableJob(conf, otherArgs);
    // Validation failures exit with -1 and a failed job exits with 1. waitForCompletion(true) also
    // prints the job's progress.
    if (!job.waitForCompletion(true))
      System.exit(1);
  }
}
