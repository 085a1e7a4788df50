/*
 * Runs a bulk import that turns delimited text files into HBase HFiles, laid out to match the
 * regions of an existing table. run drives the steps in a fixed order. It parses generic options,
 * records the table name in a static field, and validates the -D settings and any user-supplied
 * jars. It then checks the XML column mapping, optionally builds a protobuf jar for composite
 * columns, and submits and waits for the MapReduce job. Afterwards it deletes the XML copy named
 * by import.xml.hdfs.path and removes the proto jar directory. The static fields tableName,
 * document and hasProto carry state between run and the static helpers, so they must be set before
 * createSubmittableJob runs. The nested Parser reloads the XML from HDFS and converts each import
 * element into rule objects and family/qualifier byte pairs.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;
import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.hbase.util.Bytes;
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
import org.nutz.el.El;
import org.xml.sax.SAXException;

/**
 * Utility for Import data. Defines the
 * output,input and mapper/reducer for hfile output and configures an
 * incremental load into an existing table.
 */
public class ImportData extends Configured implements Tool {
    /**
     * Job name prefix.
     */
    public static final String NAME = "importdata";
    /**
     * local file URI prefix.
     */
    public static final String FILEPEX = "file://";
    /**
     * Number of legal parameters.
     */
    static final int PARAM_NUM = 3;
    /**
     * XML schema file.
     */
    static final String XSD = "import.xsd";
    /**
     * System configuration parameters.
     */
    static final String BADLINES = "badlinesFile";
    /**
     * Data format configuration .
     */
    static final String TEXTFILE = "textfile";
    /**
     * Data format configuration .
     */
    static final String RCFILE = "rcfile";
    /**
     * hex separator symbol.
     */
    static final String HEX_PRE = "0x";
    /**
     * hex value.
     */
    static final int HEX = 16;

    // Configuration options for the Mapper class.
    /**
     * import input data format. {@value}
     */
    static final String INPUT_FORMAT_KEY = "import.input.format";
    /**
     * import skip bad lines {@value}.
     */
    static final String SKIP_LINES_CONF_KEY = "import.skip.bad.lines";
    /**
     * import bad lines output {@value}.
     */
    static final String BAD_LINES_OUTPUT_KEY = "import.bad.lines.output";
    /**
     * column separator. {@value}
     */
    static final String SEPARATOR_CONF_KEY = "import.separator";
    /**
     * the temp dir for output HFiles. {@value}.
     */
    static final String HFILE_OUTPUT_CONF_KEY = "import.hfile.output";
    /**
     * user-defined rowkey jar file.{@value}
     */
    static final String ROWKEY_JAR_KEY = "import.rowkey.jar";
    /**
     * user-defined rowkey class name.{@value}
     */
    static final String ROWKEY_CLASS_KEY = "import.rowkey.class";
    /**
     * user-defined composite jar file {@value}
     */
    static final String COMPOSITE_COLUMN_JAR_KEY = "import.composite.column.jar";
    /**
     * user-defined composite class name.{@value}
     */
    static final String COMPOSITE_COLUMN_CLASS_KEY = "import.composite.column.class";
    /**
     * user-defined Mapper class name. {@value} use {@link ImportDataMapper}
     * default
     */
    static final String MAPPER_CONF_KEY = "import.mapper.class";
    /**
     * bad lines' buffer size.{@value}
     */
    static final String BADLINE_BUFFER_SIZE_CONF = "import.bad.lines.buffersize";
    /**
     * composite column. {@value}
     */
    static final String COMPOSITE_COLUMN_KEY = "import.composite.column";
    /**
     * import tables. {@value}
     */
    static final String IMPORT_TABLES_KEY = "import.tables.name";
    /**
     * flag set when a user-defined rowkey jar is given. {@value}
     */
    static final String USER_DEFINED_ROWKEY = "user.defined.rowkey";
    /**
     * flag set when a user-defined composite column jar is given.{@value}
     */
    static final String USER_DEFINED_COMPOSITE_COLUMN
            = "user.defined.composite.column";
    /**
     * bad lines' buffer size. {@value}
     */
    static final int DEFAULT_BUFFER_SIZE = 4 * 1024;
    /**
     * default separator. {@value}.
     */
    static final String DEFAULT_SEPARATOR = "\t";
    private static final Log LOG = LogFactory.getLog(ImportData.class);
    /**
     * Platform line break, used only to lay out the multi-line usage text.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Filled by checkXML and later handed by run to ProtoHandler.createProto, so checkXML must
     * succeed before the proto step.
     */
    private static Document document = null;
    /**
     * Set from the result of createProto in run. It decides whether setThirdJars ships the proto
     * jar and whether the finally block in run cleans the jar directory.
     */
    private static boolean hasProto = false;
    /**
     * tables name.
     */
    private static String tableName;

    /**
     * Driver.
     *
     * @param conf     configuration
     * @param args     arguments
     * @return the job object
     * @throws IOException            if I/O problems occurs .
     * @throws ClassNotFoundException if expected class not found.
     */
    public static Job createSubmittableJob(
            final Configuration conf,
            final String[] args)
            throws IOException, ClassNotFoundException {
        // A class named in import.mapper.class must be loadable here, or Class.forName throws
        // ClassNotFoundException. The chosen class is used both as the mapper and to locate the
        // job jar.
        String mapperClassName = conf.get(MAPPER_CONF_KEY);
        Class mapperClass = mapperClassName != null
                ? Class.forName(mapperClassName)
                : ImportDataMapper.class;

        // set tmp jars to job
        setThirdJars(conf);

        // Job.getInstance works from its own copy of conf, so tmpjars must already be written by
        // setThirdJars above. For table ns:t1 the job is named importdata_ns:t1.
        Job job = Job.getInstance(conf, NAME + "_" + tableName);
        job.setJarByClass(mapperClass);
        // Recursive input lets a directory argument pull in files from its nested subdirectories
        // as well.
        FileInputFormat.setInputDirRecursive(job, true);
        int argsLength = args.length;
        // get the paths which are used to import, such as whole directory.
        if (argsLength > PARAM_NUM) {
            // With more than three remaining arguments, every argument from index 2 onward becomes
            // an input path. For example, {xml, t1, /a, /b} yields the two paths /a and /b. run
            // has already rejected fewer than three arguments.
            List<Path> pathList = new ArrayList<Path>();
            for (int i = 2; i < argsLength; i++) {
                LOG.info("add multi path:" + args[i]);
                pathList.add(new Path(args[i]));
            }
            Path[] inputDirs = pathList.toArray(new Path[pathList.size()]);
            LOG.info("inputDirs count:" + inputDirs.length);
            FileInputFormat.setInputPaths(job, inputDirs);
        } else {
            // Exactly three arguments means a single input path at index 2.
            Path inputDir = new Path(args[2]);
            FileInputFormat.setInputPaths(job, new Path[]{inputDir});
        }

        // TextInputFormat gives the mapper one line of text per record, keyed by its byte offset
        // in the file.
        job.setInputFormatClass(TextInputFormat.class);
        job.setMapperClass(mapperClass);
        // checkConf has already rejected a missing import.hfile.output, so this value is non-null
        // when a Path is built from it.
        String hfileOutPath = conf.get(HFILE_OUTPUT_CONF_KEY);
        job.setReducerClass(ImportSortReducer.class);
        Path outputDir = new Path(hfileOutPath);
        FileOutputFormat.setOutputPath(job, outputDir);
        // Map output keys and values are both raw byte wrappers, which ImportSortReducer consumes.
        // These classes are set before configureIncrementalLoad inspects the job.
        job.setMapOutputKeyClass(ImmutableBytesWritable.class);
        job.setMapOutputValueClass(ImmutableBytesWritable.class);
        // The connection is opened only to read the table descriptor and region boundaries.
        // try-with-resources closes the locator, table and connection as soon as the load is
        // configured. A table that does not exist fails the job setup here.
        try (final Connection conn = ConnectionFactory.createConnection(conf);
             Table table = conn.getTable(TableName
                    .valueOf(tableName));
             RegionLocator locator = conn.getRegionLocator(table.getName())) {
            // reparation the regions and set the reducer num
            // to the number of the region
            HFileOutputFormat2.configureIncrementalLoad(job, table, locator);
        }
        // Ships the HBase and job-class dependency jars, then the jar containing ImportData
        // itself, through the job's distributed cache settings.
        TableMapReduceUtil.addDependencyJars(job);
        TableMapReduceUtil.addDependencyJars(job.getConfiguration(),
                ImportData.class
        );
        return job;
    }

    /**
     * Prints help to standard error. A null or empty errorMsg prints only the usage text, while
     * any other message is first passed through ContentUtil.replaceBlank and prefixed with ERROR.
     */
    public static void usage(final String errorMsg) {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + ContentUtil.replaceBlank(errorMsg));
        }
        // The text documents the accepted -D options, including the jar/class pairs that
        // checkUserJar and setThirdJars act on.
        String usage = "Usage: -Dimport.hfile.output=\"/path/for/output\" "
                + "<xmlfile> <tablename> <inputdir>" + SEPARATOR + SEPARATOR
                + "Imports the given input directory of data into "
                + "the specified table." + SEPARATOR + SEPARATOR
                + "The columns definition of the data must be specified by XML." + SEPARATOR
                + "You can define the rowkey's rule " +
                "by XML or write your own implement class,pass the option:" + SEPARATOR
                + "-D" + ROWKEY_JAR_KEY + "=\"/path/jar\" and -D" + ROWKEY_CLASS_KEY + "=\"classname\""
                + SEPARATOR
                + "You can combine the specified columns" +
                " by XML or write your own implement class,pass the option:" + SEPARATOR
                + "-D" + COMPOSITE_COLUMN_JAR_KEY + "=\"/path/jar\" "
                + "and -D" + COMPOSITE_COLUMN_CLASS_KEY + "=\"classname\""
                + SEPARATOR + SEPARATOR
                + "Other options that may be specified with -D include:" + SEPARATOR
                + "  -D" + SKIP_LINES_CONF_KEY + "=false - fail if encountering an invalid "
                + "line" + SEPARATOR
                + "  -D" + BAD_LINES_OUTPUT_KEY + "=\"/path/badlines/output\" - copy the "
                + "invalid line to output" + SEPARATOR
                + "  '-D" + SEPARATOR_CONF_KEY + "=|' - eg separate on pipes instead of "
                + "tabs" + SEPARATOR
                + "  -D" + "import.xml.tmp" + "=\"/path\" - a temporary directory"
                + " for checking xml files" + SEPARATOR
                + "  -D" + MAPPER_CONF_KEY + "=my.Mapper - A user-defined "
                + "Mapper to use instead of ImportDataMapper" + SEPARATOR
                + "For performance consider the following options:" + SEPARATOR
                + "  -Dmapred.map.tasks.speculative.execution=false"
                + SEPARATOR
                + "  -Dmapred.reduce.tasks.speculative.execution=false";
        System.err.println(usage);
    }

    /**
     * Validates the two optional jar/class pairs and returns -1 after printing usage on the first
     * failure, or 0 otherwise. A pair counts only when both its jar and class keys are set; a jar
     * key given without its class is not checked and raises no flag. The flags set here tell run
     * to skip proto creation and are passed to Parser.getRegulations.
     */
    private static int checkUserJar(final Configuration conf) {
        // check user defined rowkey jar and class
        String rowKeyJar = conf.get(ROWKEY_JAR_KEY);
        // The jar must end with .jar and exist on the local disk of the submitting process, since
        // java.io.File is used for the existence check.
        if (null != rowKeyJar && null != conf.get(ROWKEY_CLASS_KEY)) {
            if (!rowKeyJar.endsWith(".jar")) {
                usage("User defined " + rowKeyJar + " is not jar file.");
                return -1;
            }

            File userDefinedJar = new File(rowKeyJar);
            if (!userDefinedJar.exists()) {
                usage("User defined " + ROWKEY_JAR_KEY + " not exist.");
                return -1;
            }
            // add user define jar path
            conf.setBoolean(USER_DEFINED_ROWKEY, true);
        }
        // check user defined combine col jar and class
        String compositeColumnJar = conf.get(COMPOSITE_COLUMN_JAR_KEY);
        // Same checks for the composite-column pair. When it passes, run skips building the proto
        // jar.
        if (null != compositeColumnJar && null != conf
                .get(COMPOSITE_COLUMN_CLASS_KEY)) {
            if (!compositeColumnJar.endsWith(".jar")) {
                usage("User defined " + compositeColumnJar + " is not jar file.");
                return -1;
            }

            File userDefinedJar = new File(compositeColumnJar);
            if (!userDefinedJar.exists()) {
                usage("User defined " + COMPOSITE_COLUMN_JAR_KEY + " not exist.");
                return -1;
            }
            // add user define jar path
            conf.setBoolean(USER_DEFINED_COMPOSITE_COLUMN, true);
        }
        return 0;
    }

    /**
     * Check configuration parameters.
     *
     * @param conf configuration
     * @return 0 if configuration ok
     */
    private static int checkConf(final Configuration conf) {
        // Returns -1 with usage when the HFile output directory is absent, because
        // createSubmittableJob needs it for the output path.
        if (null == conf.get(HFILE_OUTPUT_CONF_KEY)) {
            usage("Must specify the HFile output.");
            return -1;
        }
        // The bad-lines directory is made unique per run: /bad with table ns:t1 becomes /bad/nst1_
        // followed by the current milliseconds. It reads the static tableName, so run must call
        // setTableName first.
        String badlinesPath = conf.get(BAD_LINES_OUTPUT_KEY);
        // set bad lines file as import.bad.lines.output/table name_time
        if (null != badlinesPath) {
            conf.set(BAD_LINES_OUTPUT_KEY, badlinesPath
                            + File.separator + tableName.replaceAll
                            (":", "") + '_' +
                            System.currentTimeMillis()
            );
        }
        //the column separator is base64 encoded.
        //the separator support commons String / hex String
        String actualSeparator = conf.get(SEPARATOR_CONF_KEY);
        // The separator is rewritten into a single Base64 string, so checkConf must run only once
        // per configuration or the value would be encoded twice. Base64 lets any byte, control
        // bytes included, live in a string-valued setting.
        if (null != actualSeparator) {
            byte[] separatorBytes = null;
            //convert hex to byte.
            if (actualSeparator.toLowerCase(Locale.ENGLISH).startsWith(
                    HEX_PRE)) {
                // The prefix test ignores case, so 0X7C works like 0x7c. For 0x7C, parseInt of 7C
                // in base 16 gives 124, which is the single byte '|'. Values above 0xFF keep only
                // their low byte (0x1FF becomes 0xFF), and non-hex digits throw
                // NumberFormatException, which is not caught.
                separatorBytes = new byte[]{(byte) Integer.parseInt(
                        actualSeparator.substring(HEX_PRE.length()),
                        HEX
                )};
                // convert string to bytes
            } else {
                // Any other text, such as ||, is taken as its UTF-8 bytes, so a multi-character
                // separator stays multi-byte.
                separatorBytes = Bytes.toBytes(actualSeparator);
            }
            conf.set(SEPARATOR_CONF_KEY, Base64.getEncoder()
                    .encodeToString(separatorBytes));
        }
        return 0;
    }

    /**
     * Delegates validation to XMLChecker for the current table and keeps the parsed Document in
     * the static field. A UsageException becomes usage output and -1, while other IOExceptions
     * propagate to run's caller.
     */
    protected static int checkXML(final String xml,
                                  final Configuration conf) throws IOException {
        XMLChecker checker = new XMLChecker();
        try {
            document = checker.checkXML(xml, tableName, conf, false);
        } catch (UsageException usageException) {
            usage(usageException.getMessage());
            return -1;
        }
        return 0;
    }

    private static void setThirdJars(final Configuration conf) {
        StringBuilder builder = new StringBuilder();
        // The jars already listed, such as those of -libjars, stay first.
        if (null != conf.get("tmpjars")) {
            builder.append(conf.get("tmpjars")).append(",");
        }
        if (hasProto) {
            // run has already replaced hbase.composite.jar.path with a per-run timestamped
            // subdirectory, so the jar is taken from that directory.
            String protoFileDir = conf.get("hbase.composite.jar.path",
                    ProtoHandler.PROTOBASE);
            String protoJar = conf.get("hbase.composite.jar.name",
                    "proto4composite.jar");
            // get proto file path
            builder.append(FILEPEX).append(protoFileDir)
                    .append(File.separator).append(protoJar).append(",");
            // set proto jars file paths
            conf.set("tmpjars", builder.substring(0, builder.length() - 1));
        }
        // get user export jar path
        String userRowkey = conf.get(ROWKEY_JAR_KEY);
        // User jars are added whenever their jar keys are set, whether or not the matching class
        // keys are present.
        String userCompositeColumn = conf.get(COMPOSITE_COLUMN_JAR_KEY);
        String userJars = null;
        if (null != userRowkey && null != userCompositeColumn) {
            userJars = FILEPEX + userRowkey + ',' + FILEPEX + userCompositeColumn;
        } else if (null != userCompositeColumn) {
            userJars = FILEPEX + userCompositeColumn;
        } else if (null != userRowkey) {
            userJars = FILEPEX + userRowkey;
        }
        if (null != userJars) {
            // Without user jars, tmpjars keeps whatever was written before: the original list, or
            // the list with the proto jar appended.
            conf.set("tmpjars", 0 != builder.length() ?
                    builder.toString() + userJars : userJars);
        }
    }

    /**
     * The table name is static and shared by checkConf, checkXML and createSubmittableJob, so it
     * must be set before any of them runs.
     */
    public static void setTableName(final String tableName) {
        ImportData.tableName = tableName;
    }

    /**
     * Records whether a proto jar was built for this run; setThirdJars and the cleanup in run both
     * read it.
     */
    public static void setProto(boolean isProto) {
        hasProto = isProto;
    }

    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(final String[] args) throws Exception {
        // ToolRunner strips generic options before calling run. The process exits with run's
        // status unless the first raw argument is the test marker, and an empty argument list
        // always exits.
        int status = ToolRunner.run(new ImportData(), args);
        if (args.length == 0 || !"hbase.test.avoid.system.exit".equals(args[0])) {
            System.exit(status);
        }
    }

    @Override
    public int run(final String[] args) throws Exception {
        // create an HBase configuration instance
        Configuration conf = HBaseConfiguration.create(getConf());
        // Sets the home directory for the viewfs mount table named ClusterX to /user before any
        // file system access.
        conf.set("fs.viewfs.mounttable.ClusterX.homedir", "/user");
        // set conf to HBase configuration and hdfs used
        setConf(conf);

        // The -D and other generic options are applied to the configuration here. What remains, in
        // order, is the XML file, the table name and one or more input paths.
        String[] otherArgs =
                new GenericOptionsParser(getConf(), args).getRemainingArgs();
        // Fewer than three remaining arguments cannot name an XML file, a table and an input, so
        // the run stops with usage.
        if (PARAM_NUM > otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
            return -1;
        }
        // set the table name to the given value
        setTableName(otherArgs[1]);
        // check the given configuration parameters
        if (-1 == checkConf(getConf())) {
            return -1;
        }
        // check user defined jar
        if (-1 == checkUserJar(getConf())) {
            return -1;
        }
        // check xml
        if (-1 == checkXML(otherArgs[0], getConf())) {
            return -1;
        }
        // Created before the try block so the finally block can reach it for cleanup.
        ProtoHandler protoHandler = new ProtoHandler(getConf());
        // This value must match the directory suffix chosen below, because cleanJarDir in the
        // finally block receives the same currentTime.
        long currentTime = System.currentTimeMillis();
        // If user defined composite handler, no need create proto jar
        if (!getConf().getBoolean(
                ImportData.USER_DEFINED_COMPOSITE_COLUMN, false)) {
            // create proto jar
            String protoFileDir = getConf().get("hbase.composite.jar.path",
                    ProtoHandler.PROTOBASE);
            // The milliseconds become a subdirectory, such as base/<millis>, so concurrent runs
            // write proto jars to separate places.
            currentTime = System.currentTimeMillis();
            protoFileDir = protoFileDir + File.separator + currentTime;
            getConf().set("hbase.composite.jar.path", protoFileDir);
            // hasProto records whether createProto produced a jar. When a user composite class is
            // configured this step is skipped, and hasProto keeps its prior value, false at
            // startup.
            setProto(protoHandler.createProto(document));
        }
        try {
            Job job = createSubmittableJob(getConf(), otherArgs);
            // waitForCompletion(true) prints progress and blocks. A failed job returns 1 without
            // deleting the XML copy, though the finally block still cleans the proto directory.
            if (!job.waitForCompletion(true)) {
                return 1;
            }
            try {
                // The XML copy on HDFS is deleted recursively through a fresh FileSystem instance
                // that is closed right after. A failed delete is only logged, and the run still
                // returns 0.
                try (final FileSystem fs = FileSystem.newInstance(getConf())) {
                    fs.delete(fs.makeQualified(new Path(getConf().get(
                            "import.xml.hdfs.path"))), true);
                }
            } catch (IOException ioe) {
                LOG.error("Failed to delete configuration file on HDFS.",
                        ContentUtil.fixExceptionToIOE(ioe));
            }
            return 0;
        } finally {
            // Runs on success, on job failure and on exceptions alike, so the timestamped proto
            // directory is removed in every case where one was made.
            if (hasProto) {
                protoHandler.cleanJarDir(currentTime);
            }
        }
    }

    /**
     * Reads the XML mapping back from the HDFS path in import.xml.hdfs.path and derives per-import
     * rules and qualifier lists from it. A read or parse failure surfaces as
     * BulkloadRuntimeException from the constructor.
     */
    static class Parser {
        private final Document document;

        Parser(final Configuration conf) {
            try {
                try (final FileSystem fs = FileSystem.newInstance(conf)) {
                    try (final InputStream input = fs.open(fs.makeQualified(
                            new Path(conf.get("import.xml.hdfs.path"))))) {
                        SAXReader reader = new SAXReader();
                        // This SAX feature rejects any document that contains a DOCTYPE
                        // declaration, and such input ends up in the catch below.
                        reader.setFeature(
                                "http://apache.org/xml/features/disallow-doctype-decl",
                                true);
                        document = reader.read(input);
                    }
                }
            } catch (IOException | DocumentException | SAXException ioe) {
                throw new BulkloadRuntimeException(
                        "Fail to read XML file.",
                        ContentUtil.fixExceptionToIOE(ioe));
            }
        }

        /**
         * Returns one RegulationDomain per /configuration/import element, in document order. The
         * column names, indexes and types from columns/column are read as three parallel lists, so
         * position k in each describes the same column. A missing id or column_num attribute, or a
         * non-numeric column_num, throws out of this method.
         */
        protected RegulationDomain[] getRegulations(
                final boolean isUserDefinedRowkey,
                final boolean isUserDefinedComposite) {
            List<Node> roots = document.selectNodes("/configuration/import");
            // 10 is only the initial capacity; the list grows with the number of import elements.
            List<RegulationDomain> regulationList =
                    new ArrayList<RegulationDomain>(10);

            List<String> allColumn = null;
            List<String> allIndex = null;
            List<String> allType = null;

            for (int i = 0; i < roots.size(); i++) {
                Node root = roots.get(i);
                RegulationDomain regulationDomain = new RegulationDomain();
                allColumn = XMLUtil.getValues(root, "columns/column");
                allIndex = XMLUtil.getAttributes(root, "columns/column", "index");
                allType = XMLUtil.getAttributes(root, "columns/column", "type");

                String id = ((Element) root).attribute("id").getValue();
                regulationDomain.setId(id);
                int columnsNum = Integer.valueOf(((Element) root)
                        .attribute("column_num").getValue().trim());
                regulationDomain.setColumnsNum(columnsNum);

                // Each import element gets its own AssembleHandler, shared by the bad-lines and
                // rowkey steps for that element.
                AssembleHandler assembleHandler = new AssembleHandler();

                // Set normal
                setNormal(root, allColumn, allIndex, allType, regulationDomain);

                // Set combine columns
                setComposite(root, allColumn, allIndex, regulationDomain,
                        isUserDefinedComposite);

                // Set badlines
                setBadlines(root, allColumn, allIndex, allType, regulationDomain,
                        assembleHandler, i);

                // Set rowkey
                if (!isUserDefinedRowkey) {
                    // With a user-defined rowkey class, no rowkey rule is parsed, so a missing
                    // rowkey element is not an error in that case.
                    setRowkey(root, allColumn, allIndex, allType, regulationDomain,
                            assembleHandler, i);
                }

                regulationList.add(regulationDomain);
            }
            return regulationList
                    .toArray(new RegulationDomain[regulationList.size()]);
        }

        // Get normal column info
        private void setNormal(final Node root,
                               final List<String> allColumn,
                               final List<String> allIndex,
                               final List<String> allType,
                               final RegulationDomain regulationDomain) {
            // Produces two parallel arrays of 0-based input positions and column types, in the
            // order the normal qualifiers appear. A qualifier column attribute of c3 declared with
            // index 3 and type string adds 2 and STRING. A name not declared under columns makes
            // indexOf return -1, and get then throws IndexOutOfBoundsException. If a name is
            // declared twice, indexOf picks the first one.
            List<Node> column = XMLUtil.getElements(root, "qualifiers/normal");
            List<Integer> columnIndex = new ArrayList<Integer>(200);
            List<ColumnTypeEnum> columnType = new ArrayList<ColumnTypeEnum>(200);
            for (Node colNode : column) {
                List<String> columnNameList =
                        XMLUtil.getAttributes(colNode, "qualifier", "column");
                for (String name : columnNameList) {
                    String indexStr = allIndex.get(allColumn.indexOf(name));
                    int indexInt = Integer.valueOf(indexStr);
                    columnIndex.add(indexInt - 1);
                    String type = allType.get(allColumn.indexOf(name));
                    // The type text is upper-cased with an English locale before lookup; a type
                    // with no matching enum constant throws IllegalArgumentException.
                    ColumnTypeEnum typeEnum =
                            ColumnTypeEnum.valueOf(
                                    type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }
            }
            regulationDomain.setColumnIndex(
                    columnIndex.toArray(new Integer[columnIndex.size()]));
            regulationDomain.setColumnType(columnType
                    .toArray(new ColumnTypeEnum[columnType.size()]));
        }

        // Get composite column info
        private void setComposite(final Node root,
                                  final List<String> allColumn,
                                  final List<String> allIndex,
                                  final RegulationDomain regulationDomain,
                                  final boolean isUserDefinedComposite) {
            // For each composite element, records the 0-based positions of its source columns,
            // using the same 1-based to 0-based shift as setNormal. It also creates the handler
            // named by the class attribute of its first qualifier, loaded through the thread's
            // context class loader with a no-argument constructor. With a user-defined composite,
            // no handlers are created, so the handler array is empty while the index array still
            // holds one entry per composite.
            List<Node> composites = XMLUtil.getElements(root, "qualifiers/composite");
            List<Integer[]> compositeIndex = new ArrayList<Integer[]>(200);
            List<CompositeHandlerInterface> compositeHandler =
                    new ArrayList<CompositeHandlerInterface>(200);

            CompositeHandlerInterface handler;
            try {
                for (Node composite : composites) {
                    List<Integer> compositeColumnIndex =
                            new ArrayList<Integer>(200);
                    List<String> columnName =
                            XMLUtil.getValues(composite, "columns/column");
                    for (String name : columnName) {
                        String indexStr = allIndex.get(allColumn.indexOf(name));
                        int indexInt = Integer.valueOf(indexStr);
                        compositeColumnIndex.add(indexInt - 1);
                    }
                    compositeIndex.add(compositeColumnIndex.toArray(new Integer[compositeColumnIndex.size()]));
                    if (!isUserDefinedComposite) {
                        Node qual = XMLUtil.getElements(composite,
                                "qualifier").get(0);
                        String compositeClassName = ((Element) qual)
                                .attribute("class").getValue();
                        handler = (CompositeHandlerInterface) Class
                                .forName(compositeClassName, true, Thread.currentThread().getContextClassLoader()).newInstance();
                        compositeHandler.add(handler);
                    }
                }
            } catch (InstantiationException e) {
                // Each reflection failure is wrapped in BulkloadRuntimeException, which is
                // unchecked, so configuration errors abort the caller. A class that does not
                // implement CompositeHandlerInterface fails at the cast with ClassCastException,
                // which is not caught here.
                throw new BulkloadRuntimeException(
                        "Fail to get handler for composite columns.", e);
            } catch (IllegalAccessException e) {
                throw new BulkloadRuntimeException(
                        "Fail to get handler for composite columns.", e);
            } catch (ClassNotFoundException e) {
                throw new BulkloadRuntimeException(
                        "Fail to get handler for composite columns.", e);
            }

            regulationDomain.setCompositeColumnIndex(
                    compositeIndex.toArray(new Integer[compositeIndex.size()][]));
            regulationDomain.setCompositeColumnHandler(
                    compositeHandler.toArray(
                            new CompositeHandlerInterface[compositeHandler.size()]));
        }

        // Get badlines column info
        private void setBadlines(final Node root,
                                 final List<String> allColumn,
                                 final List<String> allIndex,
                                 final List<String> allType,
                                 final RegulationDomain regulationDomain,
                                 final AssembleHandler assembleHandler,
                                 final int index) {
            // Bad-lines filtering is optional. hasBadlines is reset to false first and set to true
            // only after an expression compiles. assemble returns the rewritten expression and
            // fills types, indexs and replacers in matching order, which then become the parallel
            // arrays stored on the domain.
            String badlines = XMLUtil.getSingleValue(root, "badlines");
            LOG.info("Badlines is : " + badlines);
            regulationDomain.setHasBadlines(false);
            if (!ContentUtil.isEmptyOrNullString(badlines)) {
                List<Integer> indexs =
                        new ArrayList<Integer>(200);
                List<String> replacers =
                        new ArrayList<String>(200);
                List<String> types =
                        new ArrayList<String>(200);
                List<ColumnTypeEnum> columnType =
                        new ArrayList<ColumnTypeEnum>(200);
                badlines = assembleHandler.assemble(badlines, allColumn, allType,
                        allIndex, types, indexs, replacers);

                // A null from assemble means the expression could not be built, and it is reported
                // as a BadlinesException.
                if (badlines == null) {
                    throw new BadlinesException(
                            "Badlines expression evaluation failed.");
                }
                LOG.info("Badlines expression is : " + badlines);

                for (String type : types) {
                    ColumnTypeEnum typeEnum =
                            ColumnTypeEnum.valueOf(
                                    type.toUpperCase(Locale.ENGLISH));
                    columnType.add(typeEnum);
                }

                regulationDomain.setHasBadlines(true);
                // The rewritten text is compiled once into an El expression, so each input line
                // only evaluates it.
                regulationDomain.setBadlines(new El(badlines));
                regulationDomain.setBadlinesIndex(
                        indexs.toArray(new Integer[indexs.size()]));
                regulationDomain.setBadlinesReplacer(
                        replacers.toArray(new String[replacers.size()]));
                regulationDomain.setBadlinesType(
                        columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            }
        }

        // Get rowkey column info
        private void setRowkey(final Node root,
                               final List<String> allColumn,
                               final List<String> allIndex,
                               final List<String> allType,
                               final RegulationDomain regulationDomain,
                               final AssembleHandler assembleHandler,
                               final int index) {
            // Unlike bad lines, a rowkey expression is mandatory whenever this method is called.
            // An empty or missing one aborts parsing.
            String rowkey = XMLUtil.getSingleValue(root, "rowkey");
            if (ContentUtil.isEmptyOrNullString(rowkey)) {
                throw new BulkloadRuntimeException(
                        "No rowkey expression here.");
            }
            LOG.info("Rowkey is : " + rowkey);

            List<Integer> indexs =
                    new ArrayList<Integer>(200);
            List<String> replacers =
                    new ArrayList<String>(200);
            List<String> types =
                    new ArrayList<String>(200);
            List<ColumnTypeEnum> columnType =
                    new ArrayList<ColumnTypeEnum>(200);
            // The same assemble step as for bad lines turns the rowkey text into an El expression
            // plus parallel arrays of column positions, placeholder replacers and types.
            rowkey = assembleHandler.assemble(rowkey, allColumn, allType, allIndex,
                    types, indexs, replacers);

            if (rowkey == null) {
                throw new BulkloadRuntimeException(
                        "Rowkey expression evaluation failed.");
            }
            LOG.info("Rowkey expression is : " + rowkey);

            for (String type : types) {
                ColumnTypeEnum typeEnum =
                        ColumnTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
                columnType.add(typeEnum);
            }

            regulationDomain.setRowkeyIndex(indexs.toArray(new Integer[indexs.size()]));
            regulationDomain.setRowkeyReplacer(
                    replacers.toArray(new String[replacers.size()]));
            regulationDomain.setRowkeyType(
                    columnType.toArray(new ColumnTypeEnum[columnType.size()]));
            // The compiled expression is stored last, after its index, replacer and type arrays.
            regulationDomain.setRowkey(new El(rowkey));
        }

        /**
         * Fills qualifierMap with one list per import id. Each entry is a two-element byte array
         * holding the UTF-8 family and qualifier. Normal qualifiers come first in document order,
         * taking their family from the enclosing normal element, followed by one entry per
         * composite. An id that repeats replaces the earlier list, as Map.put keeps only the last
         * value.
         */
        protected void getQualifiers(
                final Map<String, List<byte[][]>> qualifierMap) {
            List<Node> root = document.selectNodes("/configuration/import");
            for (Node node : root) {
                String id = ((Element) node).attribute("id").getValue();
                List<byte[][]> qualifierList = new ArrayList<byte[][]>(200);
                String family = null;
                List<Node> column = XMLUtil.getElements(node, "qualifiers/normal");
                for (Node colNode : column) {
                    List<String> rowkeys = new ArrayList<String>(50);
                    family = ((Element) colNode).attribute("family").getValue();
                    List<String> qualifiers = new ArrayList<String>(200);
                    List<Node> normalNode = XMLUtil.getElements(colNode, "qualifier");
                    for (Node columnInfo : normalNode) {
                        String columnName = ((Element) columnInfo).attribute(
                                "column").getValue();
                        if (rowkeys.contains(columnName)) {
                            continue;
                        }
                        // The qualifier name is the element's text content, while the column
                        // attribute only names the source field.
                        String qualifierName = columnInfo.getStringValue();
                        qualifiers.add(qualifierName);
                    }
                    for (String qualifier : qualifiers) {
                        String[] qualStr = {family, qualifier};
                        byte[][] qualByte = Bytes.toByteArrays(qualStr);
                        qualifierList.add(qualByte);
                    }
                }

                List<Node> compositeCol = XMLUtil.getElements(node,
                        "qualifiers/composite");
                for (Node colNode : compositeCol) {
                    family = ((Element) colNode).attribute("family").getValue();
                    // Each composite contributes exactly one qualifier, the text of its qualifier
                    // child, under the composite element's family.
                    String qualifier = XMLUtil.getSingleValue(colNode, "qualifier");
                    String[] qualStr = {family, qualifier};
                    byte[][] qualByte = Bytes.toByteArrays(qualStr);
                    qualifierList.add(qualByte);
                }
                qualifierMap.put(id, qualifierList);
            }
        }
    }
}
