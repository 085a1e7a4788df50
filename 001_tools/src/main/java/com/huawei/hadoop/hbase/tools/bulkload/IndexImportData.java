/*
 * Runs a MapReduce job that turns delimited text files into HFiles for an HBase table that carries
 * secondary indexes, steered by an XML template. run validates the arguments, configuration, user
 * jars and XML, optionally generates a proto jar for composite columns, and then builds and waits
 * for the job. Before the job is built, index specifications read from the XML's import/indices
 * section are compared with the table's existing indexes, and only new ones are added and enabled.
 * Static fields carry the table name, parsed document and proto flag between these steps, so
 * setTableName and checkXML must run before createSubmittableJob.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.common.TableIndices;
import org.apache.hadoop.hbase.hindex.mapreduce.HIndexHFileOutputFormat2;
import org.apache.hadoop.hbase.hindex.protobuf.generated.HIndexProtos;
import org.apache.hadoop.hbase.hindex.server.builder.HIndexUtils;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.PutCombiner;
import org.apache.hadoop.hbase.mapreduce.PutSortReducer;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.TextInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.GenericOptionsParser;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

/**
 * Import data from HDFS to HBase on Template
 *
 */
public class IndexImportData extends Configured implements Tool {
  /**
   * Name of this 'program'.
   */
  static public final String NAME = "indeximportdata";

  /**
   * Mapper used when import.mapper.class is not set in the configuration.
   */
  static final Class<IndexImportDataMapper> DEFAULT_MAPPER = IndexImportDataMapper.class;

  private static final Log LOG = LogFactory.getLog(IndexImportData.class);

  private static final String SEPARATOR = System.getProperty("line.separator");

  /**
   * Parsed XML template, assigned by checkXML and read in run when generating the composite-column
   * proto jar.
   */
  private static Document document = null;

  /**
   * Set from the result of createProto; it decides whether setThirdJars ships the proto jar and
   * whether run cleans the jar directory afterwards.
   */
  private static boolean hasProto = false;

  /**
   * Second positional argument; checkConf, checkXML, createIndexTable and the job name all read
   * it, so it must be set first.
   */
  private static String tableName;

  /**
   * Position counter that pairs each qualifier element with its text value; it is reset for every
   * index_column.
   */
  private static int qualifierNameIndex;

  /**
   * Sets up the actual job.
   *
   * @param conf The current configuration.
   * @param args The command line parameters.
   * @return The newly created job.
   * @throws IOException              When setting up the job fails.
   * @throws ClassNotFoundException
   */

  public static Job createSubmittableJob(Configuration conf, String[] args)
          throws IOException, ClassNotFoundException {
    // An unknown class name makes Class.forName throw ClassNotFoundException, which this method
    // declares.
    String mapperClassName = conf.get("import.mapper.class");
	Class mapperClass = mapperClassName != null ? Class
			.forName(mapperClassName) : DEFAULT_MAPPER;
    // Job.getInstance copies the configuration, so tmpjars and hbase.mapreduce.inputtable must be
    // set before the job is created or the job would not see them.
    setThirdJars(conf);
    // Positional arguments are the XML file, the table name and then the input directory.
    Path inputDir = new Path(args[2]);
    conf.set("hbase.mapreduce.inputtable", tableName);
    // create indexspecification for table and add indices. If indices already added it will skip them
    createIndexTable(conf);
    Job job = Job.getInstance(conf, NAME + "_" + tableName);

    job.setJarByClass(mapperClass);
    // Recursive listing makes files in nested subdirectories of the input directory part of the
    // input too.
    FileInputFormat.setInputDirRecursive(job, true);
    FileInputFormat.setInputPaths(job, inputDir);
    job.setInputFormatClass(TextInputFormat.class);
    job.setMapperClass(mapperClass);

    // checkConf has already rejected a missing value, so this path is non-null here.
    String hfileOutPath = conf.get("import.hfile.output");
    // The combiner merges Puts for the same row before the shuffle, and PutSortReducer emits each
    // row's cells in sorted order as HFile writing requires.
    job.setCombinerClass(PutCombiner.class);
    job.setReducerClass(PutSortReducer.class);
    Path outputDir = new Path(hfileOutPath);
    FileOutputFormat.setOutputPath(job, outputDir);
    job.setMapOutputKeyClass(ImmutableBytesWritable.class);
    job.setMapOutputValueClass(Put.class);

    // Open the connection.
    try (
        Connection connection = ConnectionFactory.createConnection(conf);
        Table table = connection.getTable(TableName.valueOf(tableName));
        RegionLocator locator = connection.getRegionLocator(TableName.valueOf(tableName))) {

      // Write to index column family
      job.getConfiguration().set("index-family-name",
        HIndexUtils.getIndexColumnFamily(table.getDescriptor()));
      // configureIncrementalLoad partitions reducers by the table's region boundaries and sets its
      // own output format, so the index-aware output format must be set after it to take effect.
      HFileOutputFormat2.configureIncrementalLoad(job, table.getDescriptor(), locator);
      job.setOutputFormatClass(HIndexHFileOutputFormat2.class);
    }

    // Ships the HBase dependency jars plus the jars holding this class and the index admin client
    // with the job.
    TableMapReduceUtil.addDependencyJars(job);
    TableMapReduceUtil
            .addDependencyJarsForClasses(job.getConfiguration(), IndexImportData.class, HIndexAdmin.class);
    return job;
  }

  /**
   * Adds and enables only those indexes from the XML that the table does not already have; a table
   * with all of them is left unchanged.
   */
  private static void createIndexTable(Configuration conf) throws IOException {
    // index-specification xml
    // <import><indices><index name=""><index_column
    // family="b"><qualifier/></index_column>
    List<HIndexSpecification> iSpecs = getIndexSpecifications(conf);
    // Collects only the specification half of each existing index, dropping its state, so
    // removeAll can compare against the XML list.
    List<HIndexSpecification> indices = new ArrayList<>(16);
    try (
        Connection connection = ConnectionFactory.createConnection(conf);
        HIndexAdmin iAdmin = HIndexClient.newHIndexAdmin(connection.getAdmin())) {
      List<Pair<HIndexSpecification, HIndexManager.IndexState>> indicesPair =
              iAdmin.listIndices(TableName.valueOf(tableName));
      if (null != indicesPair && !indicesPair.isEmpty()) {
        for (Pair<HIndexSpecification, HIndexManager.IndexState> pair : indicesPair) {
          indices.add(pair.getFirst());
        }
      }
      // If any of the indexes already present in the table remove from input. If all are present skip
      // table creation
      // else create table with indexes after removing already added indexes
      if (iSpecs.removeAll(indices)) {
        // removeAll returns true as soon as any XML index matched an existing one, and this logs
        // every existing index, not only the matches.
        LOG.info("Found table with " + indices + " indexes already created. Hence skipping them.");
      }
      if (iSpecs.isEmpty()) {
        LOG.info("Found no new index to add in table.");
      } else {
        TableIndices tableIndices = new TableIndices();
        tableIndices.addIndexes(iSpecs);
        // Indexes are added first and then enabled by name; only the newly added names are passed,
        // so existing indexes keep their current state.
        iAdmin.addIndices(TableName.valueOf(tableName), tableIndices);
        List<String> indicesNames = new ArrayList<>(iSpecs.size());
        for (HIndexSpecification index : iSpecs) {
          indicesNames.add(Bytes.toString(index.getName().copyBytes()));
        }
        iAdmin.enableIndices(TableName.valueOf(tableName), indicesNames);
      }
    }
  }

  /**
   * Each import element contributes the index children of its first indices element; every
   * qualifier under an index_column becomes an index column in that element's family. For example,
   * index name "i1" with index_column family "b" holding qualifier "c" with type "string" gives
   * spec i1 on b:c with ValueType STRING.
   */
  protected static List<HIndexSpecification> getIndexSpecifications(Configuration conf) {
    Document xmlDocument = getXmlDocument(conf);
    List<Node> root = xmlDocument.selectNodes("/configuration/import");
    List<HIndexSpecification> iSpecs = new ArrayList<>(16);
    for (Node node : root) {
      List<Node> indices = XMLUtil.getElements(node, "indices");
      // Only the first indices element of each import is read; an import with none makes get(0)
      // throw.
      List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");
      for (Node index : indexes) {
        String indexName = ((Element) index).attribute("name").getValue();
        HIndexSpecification iSpec = new HIndexSpecification(indexName);
        List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
        for (Node ic : indexColumns) {
          List<Node> icQualifiers = XMLUtil.getElements(ic, "qualifier");
          List<String> qualifierNames = XMLUtil.getValues(ic, "qualifier");
          // Reset for each index_column because qualifier values are fetched per index_column and
          // indexed from zero.
          qualifierNameIndex = 0;
          for (Node icq : icQualifiers) {
            // Pairs the n-th qualifier element with the n-th value returned by XMLUtil.getValues
            // for the same index_column.
            String qualifierName = qualifierNames.get(qualifierNameIndex);
            String qualifierType = ((Element) icq).attributeValue("type");
            // The family comes from the enclosing index_column, so every qualifier under it shares
            // that family.
            String family = ((Element) ic).attribute("family").getValue();
            if (null == qualifierType) {
              LOG.info("Default value length and data type will be taken");
              iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
                HIndexProtos.ColumnQualifier.ValueType.STRING);
            } else {
              // Upper-casing makes the type attribute case-insensitive; a name matching no
              // ValueType constant makes valueOf throw IllegalArgumentException.
              String qualifierTypeInUpperCase = qualifierType.toUpperCase(Locale.ENGLISH);
              iSpec.addIndexColumn(new HColumnDescriptor(family), qualifierName,
                HIndexProtos.ColumnQualifier.ValueType.valueOf(qualifierTypeInUpperCase));
            }
            qualifierNameIndex++;
          }
        }
        iSpecs.add(iSpec);
      }
    }
    return iSpecs;
  }

  /**
   * Reads the template from the path in import.xml.hdfs.path, qualified against the default file
   * system; FileSystem.newInstance gives an uncached instance, so closing it here leaves the
   * shared cached one open.
   */
  private static Document getXmlDocument(Configuration conf) {
    try (
        FileSystem fs = FileSystem.newInstance(conf);
        InputStream input =
                fs.open(fs.makeQualified(new Path(conf.get("import.xml.hdfs.path"))));) {
      SAXReader reader = new SAXReader();
      // Any document containing a DOCTYPE declaration is rejected by the parser.
      reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      return reader.read(input);
    } catch (IOException | DocumentException | SAXException e) {
      // Read and parse failures surface as an unchecked BulkloadRuntimeException, so callers of
      // getIndexSpecifications need not declare them.
      throw new BulkloadRuntimeException("Fail to read XML file.", ContentUtil.fixExceptionToIOE(e));
    }
  }

  /**
   * Prints the usage message.
   *
   * @param errorMsg The error message to print.
   */
  public static void usage(String errorMsg) {
    // The message is printed only when non-empty, so usage(null) prints just the help text.
    if (null != errorMsg && errorMsg.length() > 0) {
      System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
    }
    String usage =
        "Usage: " + "-Dimport.hfile.output=\"/path/for/output\"" + " <xmlfile> <tablename>"
            + " <inputdir>" + SEPARATOR
            + SEPARATOR
            + "Imports the given input directory of data into the specified table with index."
            + SEPARATOR
            + SEPARATOR
            + "The columns definition of the data must be specified by XML." + SEPARATOR
            + "You can define the rowkey's rule by XML or write your own implement class,pass the option:"
            + SEPARATOR
            + "-D" + "import.rowkey.jar" + "=\"/path/jar\"" + " and -D"
            + "import.rowkey.class" + "=\"classname\""
            + SEPARATOR
            + "You can combine the specified columns by XML or write your own implement class,pass the option:"
            + SEPARATOR + "-D" + "import.composite.column.jar" + "=\"/path/jar\"" + " and -D"
            + "import.composite.column.class" + "=\"classname\"" + SEPARATOR
            + SEPARATOR + "Other options that may be specified with -D include:"
            + SEPARATOR + "  -D" + "import.skip.bad.lines" + "=false"
            + " - fail if encountering an invalid line"
            + SEPARATOR + "  -D" + "import.bad.lines.output"
            + "=\"/path/badlines/output\"" + " - copy the invalid line to output"
            + SEPARATOR + "  '-D" + "import.separator"
            + "=|'" + " - eg separate on pipes instead of tabs"
            + SEPARATOR + "  -D" + "import.xml.tmp"
            + "=\"/path\"" + " - a temporary directory for checking xml files"
            + SEPARATOR + "  -D" + "import.mapper.class"
            + "=my.Mapper" + " - A user-defined Mapper to use instead of ImportDataMapper"
        + SEPARATOR + "For performance consider the following options:" + SEPARATOR
            + "  -Dmapred.map.tasks.speculative.execution=false" + SEPARATOR
            + "  -Dmapred.reduce.tasks.speculative.execution=false";
    System.err.println(usage);
  }

  /**
   * Each jar/class pair is checked only when both options are set; the jar must end in .jar and
   * exist on the local file system. On success a user.defined flag is set, which run reads for the
   * composite column to skip proto generation. Returns -1 after printing usage on the first
   * failure.
   */
  private static int checkUserJar(Configuration conf) {
    if (null != conf.get("import.rowkey.jar")
            && null != conf.get("import.rowkey.class")) {
      if (!conf.get("import.rowkey.jar").endsWith(".jar")) {
        usage("User defined import.rowkey.jar is not jar file.");
        return -1;
      } else {
        File userDefinedJar = new File(conf.get("import.rowkey.jar"));
        if (!userDefinedJar.exists()) {
          usage("User defined import.rowkey.jar not exist.");
          return -1;
        }
        conf.setBoolean("user.defined.rowkey", true);
      }
    }
    if (null != conf.get("import.composite.column.jar")
            && null != conf.get("import.composite.column.class")) {
      if (!conf.get("import.composite.column.jar").endsWith(".jar")) {
        usage("User defined import.composite.column.jar is not jar file.");
        return -1;
      } else {
        File userDefinedJar = new File(conf.get("import.composite.column.jar"));
        if (!userDefinedJar.exists()) {
          usage("User defined import.composite.column.jar not exist.");
          return -1;
        }
        conf.setBoolean("user.defined.composite.column", true);
      }
    }
    return 0;
  }

  /**
   * Requires an HFile output path, makes the bad-lines path unique per table and run, and stores
   * the field separator Base64-encoded; it reads tableName, so setTableName must run first.
   */
  private static int checkConf(Configuration conf) {
    if (null == conf.get("import.hfile.output")) {
      usage("Must specify the HFile output.");
      return -1;
    }

    String badlinesPath = conf.get("import.bad.lines.output");
    if (null != badlinesPath) {
      // For example, /bad with table ns:t becomes /bad/nst_ followed by the current milliseconds,
      // since colons are stripped from the table name.
      conf.set("import.bad.lines.output", badlinesPath + File.separator
          + tableName.replaceAll(":", "") + '_'
          + System.currentTimeMillis());
    }
    String actualSeparator = conf.get("import.separator");
    if (null != actualSeparator) {
      byte[] separatorBytes = null;

      // A value starting with ImportData.HEX_PRE, in any case, is parsed in base ImportData.HEX
      // into a single byte, and the cast keeps only its low eight bits; any other value is taken
      // as its UTF-8 bytes.
      if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith(ImportData.HEX_PRE)) {
        separatorBytes = new byte[] {(byte) Integer.parseInt(actualSeparator.substring(ImportData.HEX_PRE.length()),
            ImportData.HEX)};
      } else {
        separatorBytes = Bytes.toBytes(actualSeparator);
      }

      // Base64 lets any separator byte, including non-printable ones, survive storage as a
      // configuration string.
      conf.set("import.separator",
        Base64.getEncoder().encodeToString(separatorBytes));
    }
    return 0;
  }

  /**
   * Stores the checked document in the static field for run to use; a UsageException becomes a
   * printed usage message and -1, while IOException propagates.
   */
  protected static int checkXML(final String xml, Configuration conf) throws IOException {
    XMLChecker checker = new XMLChecker();
    try {
      document = checker.checkXML(xml, tableName, conf, true);
      return 0;
    } catch (UsageException e) {
      // usage error
      usage(e.getMessage());
      return -1;
    }
  }

  private static void setThirdJars(Configuration conf) {
    StringBuilder builder = new StringBuilder();
    // The jars already listed, such as those of -libjars, stay first.
    if (null != conf.get("tmpjars")) {
      builder.append(conf.get("tmpjars")).append(",");
    }
    if (hasProto) {
      String protoFileDir = conf.get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
      String protoJar = conf.get("hbase.composite.jar.name", "proto4composite.jar");
      builder.append("file://").append(protoFileDir).append(File.separator)
              .append(protoJar).append(",");
      // tmpjars is a comma-separated list; the trailing comma is dropped when the proto jar is the
      // last entry.
      conf.set("tmpjars", builder.substring(0, builder.length() - 1));
    }

    String userRowkey = conf.get("import.rowkey.jar");
    String userCompositeColumn = conf.get("import.composite.column.jar");
    String userJars = null;

    if (null != userRowkey && null != userCompositeColumn) {
      userJars = "file://" + userRowkey + ',' + "file://" + userCompositeColumn;
    } else if (null != userCompositeColumn) {
      userJars = "file://" + userCompositeColumn;
    } else if (null != userRowkey) {
      userJars = "file://" + userRowkey;
    }
    if (null != userJars) {
      // builder already ends with a comma
      conf.set("tmpjars", 0 != builder.length() ? builder.toString() + userJars : userJars);
    }
  }

  public static void setTableName(String tableName) {
    IndexImportData.tableName = tableName;
  }

  public static void setProto(boolean proto) {
    IndexImportData.hasProto = proto;
  }

  /**
   * Main entry point.
   *
   * @param args The command line parameters.
   * @throws Exception When running the job fails.
   */
  public static void main(String[] args) throws Exception {
    // When the first argument equals the test marker string, the exit status is not passed to
    // System.exit and main returns normally.
    int status = ToolRunner.run(new IndexImportData(), args);
    if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0])) {
      System.exit(status);
    }
  }

  @Override
  public int run(String[] args) throws Exception {
    // Layers HBase defaults and hbase-site settings over whatever configuration the runner
    // supplied.
    setConf(HBaseConfiguration.create(getConf()));
    // -D, -libjars and similar generic options are applied to the configuration, leaving only the
    // positional arguments.
    String[] otherArgs = new GenericOptionsParser(getConf(), args)
            .getRemainingArgs();
    if (ImportData.PARAM_NUM != otherArgs.length) {
      usage("Wrong number of arguments: " + otherArgs.length);
      return -1;
    }
    // Must precede checkConf and checkXML, both of which read tableName.
    setTableName(otherArgs[1]);
    if (-1 == checkConf(getConf())) {
      return -1;
    }
    if (-1 == checkUserJar(getConf())) {
      return -1;
    }
    if (-1 == checkXML(otherArgs[0], getConf())) {
      return -1;
    }

    ProtoHandler protoHandler = new ProtoHandler(getConf());
    long currentTime = System.currentTimeMillis();
    // A proto jar is generated only without a user composite-column jar, into a subdirectory named
    // by the current time so concurrent runs do not share it.
    if (!getConf().getBoolean("user.defined.composite.column", false)) {
      String protoFileDir = getConf().get("hbase.composite.jar.path", ProtoHandler.PROTOBASE);
      // currentTime names the directory and is reused in the finally block, so cleanup targets the
      // same directory.
      currentTime = System.currentTimeMillis();
      protoFileDir += File.separator + currentTime;
      getConf().set("hbase.composite.jar.path", protoFileDir);
      setProto(protoHandler.createProto(document));
    }
    try {
      Job job = createSubmittableJob(getConf(), otherArgs);
      if (!job.waitForCompletion(true)) {
        // A failed job returns 1, unlike the -1 of validation errors; the finally block still
        // cleans up the proto jar.
        return 1;
      }
      String badlinesPath = getConf().get("import.bad.lines.output");
      // Bad-line files are merged only when skipping is enabled and an output path was given.
      if (getConf().getBoolean("import.skip.bad.lines", false) && null != badlinesPath) {
        PackageUtil.combineFiles(getConf(), badlinesPath, "badlinesFile", true);
      }
      // remove xml file on HDFS
      try (FileSystem fs = FileSystem.newInstance(getConf());) {
        fs.delete(fs.makeQualified(new Path(getConf().get("import.xml.hdfs.path"))), true);
      } catch (IOException e) {
        // A failed delete is logged and does not change the result of a completed job.
        LOG.error("Failed to delete configuration file on HDFS.",
          ContentUtil.fixExceptionToIOE(e));
      }
    } finally {
      // Cleanup runs only when a proto jar was actually created, whether the job succeeded, failed
      // or threw.
      if (hasProto) {
        protoHandler.cleanJarDir(currentTime);
      }
    }
    return 0;
  }
}
