/*
 * Turns column type definitions into generated Java message classes and packages them as one jar.
 * The definitions come either from a bulkload XML document or from type and column lists passed in
 * directly. In the XML case, each import's composite qualifiers pick columns whose types are
 * looked up in that import's column list. Each set becomes a .proto file through XMLUtil, then
 * Java source through ProtoToJavaCompiler with the proto2bean template, then classes that
 * PackageUtil compiles and jars under the base directory. The fields allColumn, allType and type
 * carry state from createProto(Document) into the private createCompositeProto. setThirdJars and
 * cleanJarDir handle the runtime jars and the local work directories.
 */
package com.huawei.hadoop.hbase.tools.common.protobuf;

import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;
import com.huawei.hadoop.hbase.tools.bulkload.ImportData;
import com.huawei.hadoop.hbase.tools.bulkload.PackageUtil;
import com.huawei.hadoop.hbase.tools.bulkload.XMLUtil;

import io.protostuff.Message;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.parser.DefaultProtoLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.codegen.CodeGenerator;
import org.antlr.v4.runtime.Token;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.nutz.el.El;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stringtemplate.v4.ST;

/**
 * proto operator handler
 */
public class ProtoHandler {
    /**
     * COMPOSITE_JAR_PATH_KEY
     */
    public static final String COMPOSITE_JAR_PATH_KEY = "hbase.composite.jar.path";

    /**
     * COMPOSITE_JAR_NAME_KEY
     */
    public static final String COMPOSITE_JAR_NAME_KEY = "hbase.composite.jar.name";

    /**
     * BEAN_COMPOSITE
     */

    public static final String BEAN_COMPOSITE = "Composite";

    /**
     * BEAN_HANDLER
     */
    public static final String BEAN_HANDLER = "CompositeHandler";

    /**
     * BEAN_ROWKEY
     */
    public static final String BEAN_ROWKEY = "Rowkey";

    /**
     * BEAN_BADLINE
     */
    public static final String BEAN_BADLINE = "Badline";

    /**
     * PROTO_COMPOSITE
     */
    public static final String PROTO_COMPOSITE = "proto2bean";

    /**
     * PROTO_ROWKEY
     */
    public static final String PROTO_ROWKEY = "proto4Rowkey";

    /**
     * PROTO_BADLINE
     */
    public static final String PROTO_BADLINE = "proto4Badline";

    /**
     * Composite: default path.
     */
    public static final String PROTO_HOME = (System.getenv("BIGDATA_HOME") == null ? "/tmp/"
            : System.getenv("BIGDATA_HOME")) + File.separator + "HBase";

    /**
     * Per-user default work directory. For example, with BIGDATA_HOME unset and user "hb" on a
     * Unix system, this is "/tmp//HBase/hb/hbase/proto". It is the fallback for cleanJarDir and
     * createProto(Document).
     */
    public static final String PROTOBASE = PROTO_HOME + File.separator
            + System.getProperty("user.name") + File.separator + "hbase" + File.separator + "proto";

    /**
     * Fallback base directory for the list-based public create and compile methods, one level
     * below PROTOBASE.
     */
    public static final String COMPOSITEBASE = PROTOBASE + "/composite";

    /**
     * java proto file and message with java suffix directory
     */
    public static final String JAVADIR = "/java";

    /**
     * proto file and message with java suffix compile file
     */
    public static final String CLASSDIR = "/class";

    /**
     * Jar file name used under the base directory when COMPOSITE_JAR_NAME_KEY is not configured.
     */
    public static final String COMPOSITEJAR = "proto4composite.jar";

    private static final Logger LOG = LoggerFactory.getLogger(ProtoHandler.class);

    private Configuration conf;

    /**
     * Column names of the import element being processed, parallel to allType by position. Both
     * stay null until createProto(Document) fills them.
     */
    private List<String> allColumn = null;

    /**
     * Type attribute of each column in allColumn, at the same index.
     */
    private List<String> allType = null;

    /**
     * Scratch list reused for every composite; it is cleared before each one and then handed to
     * createProtoFile.
     */
    private List<String> type = new ArrayList<String>(16);

    /**
     * Constructor
     *
     * @param conf
     *            the configuration
     */
    public ProtoHandler(Configuration conf) {
        this.conf = conf;
    }

    /**
     * Add MR jars to hadoop env for protuff. when in tool mode, need to set our
     * own jars
     *
     * @param conf
     *            configuration
     * @return jar list
     */
    public static String setThirdJars(Configuration conf) {
        // A null configuration yields null and sets nothing.
        if (null == conf) {
            return null;
        }

        // One class from each runtime library the generated code and template engine need
        // (protostuff, ANTLR, StringTemplate, El), used only to locate its jar.
        Class<?>[] clazz = new Class<?>[] {Message.class, ProtobufIOUtil.class,
                DefaultProtoLoader.class, CodeGenerator.class, ST.class, Token.class, El.class};
        StringBuilder builder = new StringBuilder();
        String jarPath = null;
        for (int i = 0; i < clazz.length; i++) {
            // The code source location gives the local path of the jar or class directory that
            // loaded the class.
            jarPath = clazz[i].getProtectionDomain().getCodeSource().getLocation().getFile();
            builder.append("file://").append(jarPath).append(",");
        }

        // Drops the trailing comma. The class array is never empty, so the builder always holds at
        // least one entry.
        String builderStr = builder.substring(0, builder.length() - 1);
        // Hadoop job submission ships the comma-separated jars listed under tmpjars to the tasks.
        conf.set("tmpjars", builderStr);
        return builderStr;
    }

    /**
     * delete local jar directory, then delete the timestamp-named directories
     * beside it that are older than one day.
     * @param currentTime reference time in milliseconds for the age check.
     */
    public void cleanJarDir(long currentTime) {
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, PROTOBASE);
        Path path = new Path(baseDir);

        // Work directories live on the local file system, not the cluster file system.
        try (FileSystem fs = FileSystem.getLocal(conf)) {
            // When the base path is missing or is a plain file, nothing is deleted, including the
            // old sibling directories.
            if (!(fs.exists(path) && fs.getFileStatus(path).isDirectory())) {
                LOG.warn("{} is not directory.", baseDir);
                return;
            }

            // Recursive delete of the whole base directory, then a sweep of its parent for stale
            // timestamp-named directories.
            fs.delete(path, true);
            deleteOldJarDir(currentTime, fs, path.getParent());
            LOG.info("{} deleted successfully.", baseDir);
        } catch (IOException ex) {
            LOG.warn("Failed to delete {}", baseDir, ex);
        }
    }

    private void deleteOldJarDir(long currentTime, FileSystem fs, Path path) {
        try {
            for (FileStatus fileStatus : fs.listStatus(path)) {
                if (fileStatus.isDirectory()) {
                    String fileName = fileStatus.getPath().getName();
                    // This initial value is always replaced by the parse below or skipped by the
                    // continue.
                    long fileCreateTime = currentTime;
                    try {
                        fileCreateTime = Long.parseLong(fileName);
                    } catch (NumberFormatException exception) {
                        continue; // skip non-numeric file names.
                    }
                    // Directory names are read as millisecond timestamps, and 86400000 ms is 24
                    // hours. For example, currentTime 200000000 and name "100000000" differ by
                    // 100000000, so that directory is deleted. A name later than currentTime gives
                    // a negative gap and is kept.
                    if (currentTime - fileCreateTime > 86400000L) {
                        fs.delete(fileStatus.getPath(), true);
                        // The path is escaped before logging so control characters in directory
                        // names cannot break the log line.
                        LOG.info("{} deleted successfully.",
                                StringEscapeUtils.escapeJava(fileStatus.getPath().toString()));
                    }
                }
            }
        } catch (IOException ex) {
            LOG.warn("Failed to delete ", ex);
        }
    }

    /**
     * create proto dynamically.
     * @param document configration
     * @return FALSE if do not create proto; TRUE if has something to create.
     * @throws IOException error
     */
    public boolean createProto(Document document) throws IOException {
        if (null == document) {
            return false;
        }

        // The trailing separator lets later steps build paths by plain concatenation, such as
        // baseDir + jarName.
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, PROTOBASE) + File.separator;
        // The shared PROTO_HOME root is prepared only when the default base is in use. A
        // configured base directory skips these checks.
        if (baseDir.equals(PROTOBASE + File.separator)) {
            File rootProtoBaseDir = new File(PROTO_HOME);
            if(!rootProtoBaseDir.exists()) {
                if(!rootProtoBaseDir.mkdirs()) {
                    throw new IOException("Failed to create local dir " + rootProtoBaseDir.getPath());
                }

                // The permission flags use ownerOnly=false, so read, write and execute are granted
                // to all users. That lets other users create their own subdirectories under the
                // shared root.
                if(!rootProtoBaseDir.setExecutable(true, false) || !rootProtoBaseDir.setReadable(true, false) || !rootProtoBaseDir.setWritable(true, false)) {
                    throw new IOException("Failed to set the permission " + rootProtoBaseDir.getPath());
                }
            } else {
                if(!rootProtoBaseDir.isDirectory()) {
                    throw new IOException(rootProtoBaseDir.getPath() + "is not directory");
                }

                // An existing root must already be a directory that this process can enter, read
                // and write; otherwise creation stops here.
                if(!rootProtoBaseDir.canExecute() || !rootProtoBaseDir.canRead() || !rootProtoBaseDir.canWrite()) {
                    throw new IOException("No permission " + rootProtoBaseDir.getPath());
                }
            }
        }

        // Each import element is handled on its own, with its own column list.
        List<Node> roots = document.selectNodes("/configuration/import");
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);
        boolean hasProto = false;

        for (int i = 0; i < roots.size(); i++) {
            Node root = roots.get(i);
            List<Node> composites = XMLUtil.getElements(root, "qualifiers/composite");

            // Imports without composite qualifiers are skipped and do not count towards the return
            // value.
            if (0 < composites.size()) {
                hasProto = true;
                // These two lists must be set before createCompositeProto runs, because it maps
                // each composite column through them.
                allColumn = XMLUtil.getValues(root, "columns/column");
                allType = XMLUtil.getAttributes(root, "columns/column", "type");
                createCompositeProto(composites, baseDir);
                // The jar is rebuilt after every import that has composites. isCover=true skips
                // extracting the existing jar back into the class directory.
                if (!compileProto(baseDir, jarName, true)) {
                    ImportData.usage("Fail to compile proto file.");
                    throw new IOException("Fail to compile proto file.");
                }
            }
        }

        return hasProto;
    }

    private void createCompositeProto(List<Node> composites, String baseDir) throws IOException {
        for (Node composite : composites) {
            type.clear();
            // The column names that make up this composite, in their declared order.
            List<String> columns = XMLUtil.getValues(composite, "columns/column");
            for (String column : columns) {
                // The type is found by the column's position in the import's column list. A column
                // that is not listed gives indexOf -1, and get(-1) throws
                // IndexOutOfBoundsException.
                type.add(allType.get(allColumn.indexOf(column)));
            }

            // Only the first qualifier element is read; its class attribute holds the class name
            // for the proto message.
            Node qual = XMLUtil.getElements(composite, "qualifier").get(0);
            String className = ((Element) qual).attribute("class").getValue();
            boolean ret = createProtoFile(baseDir, className, PROTO_COMPOSITE, type, columns, null);
            if (!ret) {
                ImportData.usage("Fail to create proto file.");
                throw new IOException("Fail to create proto file.");
            }
        }
    }

    /**
     * create proto
     *
     * @param types   type list
     * @param columns column list
     * @param className    className
     * @return status
     */
    public boolean createCompositeProto(List<String> types, List<String> columns, String className) {
        // Falls back to COMPOSITEBASE, unlike createProto(Document), which falls back to
        // PROTOBASE.
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);

        return createCompositeProto(types, columns, className, baseDir, jarName);
    }

    /**
     * create proto and compile
     *
     * @param types   type list
     * @param columns column list
     * @param className    className
     * @param baseDir path
     * @param jarName jar name
     * @return status
     */
    public boolean createCompositeProto(List<String> types, List<String> columns, String className,
                                        String baseDir, String jarName) {
        // Nothing is compiled if generation fails. Compilation always uses isCover=true, so the
        // old jar's classes are not extracted back into the class directory.
        if (!createProto(types, columns, className, baseDir)) {
            return false;
        }

        if (!compileProto(baseDir, jarName, true)) {
            return false;
        }
        return true;
    }

    /**
     * create proto
     *
     * @param types type value
     * @param columns column value
     * @param className className
     * @return status
     */
    public boolean createProto(List<String> types, List<String> columns, String className) {
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;
        return createProto(types, columns, className, baseDir);
    }

    /**
     * create proto
     *
     * @param types   type list
     * @param columns column list
     * @param className    className
     * @param baseDir path
     * @return status
     */
    public boolean createProto(List<String> types, List<String> columns, String className, String baseDir) {
        // The type at position i goes with the column at position i, so both lists must be present
        // and have the same length.
        if (ContentUtil.isNullList(types) || ContentUtil.isNullList(columns)) {
            LOG.error("The input list is null.");
            return false;
        }

        if (!ContentUtil.isValidJavaClassName(className)) {
            LOG.error("The calss name is wrong.");
            return false;
        }

        if (types.size() != columns.size()) {
            LOG.error("The types'size is not equal to columns'size.");
            return false;
        }

        return createProtoFile(baseDir, className, PROTO_COMPOSITE, types, columns, null);
    }

    /**
     * compile proto
     *
     * @param isCover cover
     * @return status
     */
    public boolean compileProto(boolean isCover) {
        // Uses the same defaults as the list-based createProto, so a later call here compiles what
        // those calls generated.
        String baseDir = conf.get(COMPOSITE_JAR_PATH_KEY, COMPOSITEBASE) + File.separator;
        String jarName = conf.get(COMPOSITE_JAR_NAME_KEY, COMPOSITEJAR);
        if (!compileProto(baseDir, jarName, isCover)) {
            return false;
        }

        return true;
    }

    private boolean createProtoFile(String path, String className, String template,
                                    List<String> type, List<String> column, List<Integer> index) {
        try {
            // A false result from XMLUtil stops generation before any Java source is written.
            boolean ret = XMLUtil.xml2Proto(className, type, column, path);
            if (!ret) {
                return false;
            }

            // Keeps the simple name after the last dot: "a.b.Foo" becomes "Foo". With no dot,
            // lastIndexOf gives -1, so the whole name is kept.
            String messageName = className.substring(className.lastIndexOf(".") + 1,
                    className.length());
            // The proto file is read from the base directory under the simple name. The generated
            // Java goes under the java subdirectory, in the folder for the proto's package.
            ProtoToJavaCompiler.compile(path + messageName + ".proto",
                    path + JAVADIR, template, messageName);
            return true;
        } catch (IllegalArgumentException ex) {
            LOG.error("Illegal type definition while creating proto file.");
            return false;
        } catch (IOException ex) {
            LOG.error("Fail to create proto file for classname {}", className);
            return false;
        }
    }

    /**
     * compile the generated java files and package the classes into the
     * composite jar
     *
     * @param baseDir  work dir
     * @param jarName  composite jar name
     * @param isCover  true: compile all proto files, false: compile the new
     * @return status
     */
    public boolean compileProto(String baseDir, String jarName, boolean isCover) {
        try {
            // Compiles every source under the java directory into the class directory.
            boolean ret = PackageUtil.java2Class(baseDir + CLASSDIR, baseDir
                    + JAVADIR);
            if (!ret) {
                return false;
            }

            // In non-cover mode, the existing jar is unpacked into the class directory first so
            // its classes end up in the new jar alongside the newly compiled ones.
            if (!isCover) {
                PackageUtil.jar2Class(baseDir + jarName, baseDir + CLASSDIR);
            }

            // The jar at baseDir + jarName is written from everything currently in the class
            // directory.
            PackageUtil.class2Jar(baseDir + CLASSDIR, baseDir + jarName);
            return true;
        } catch (IOException ex) {
            // Any IOException from compiling or packaging becomes a false result, and only the jar
            // name is logged.
            LOG.error("Fail to compile proto file. jarName is {}", jarName);
            return false;
        }
    }
}
