/*
 * Validates a bulk-load import XML description against an HBase table, then stages the file in
 * HDFS. checkXML parses the file and keeps the result in the document field, which checkErrorLines
 * later validates against an XSD copied out of the classpath. Format checks run first: required
 * attributes, the layout of index paths, and XSD validation. Data checks follow: duplicates,
 * column indices, types, rowkeys, qualifier and family cross-references, and whether each family
 * exists in the live table. Only after both pass is the file copied to the user's HDFS home and
 * its local and HDFS paths recorded in the Configuration.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.Utils;
import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.client.TableDescriptor;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.security.UserGroupInformation;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * Holds the parsed document between calls, so one instance must not check two files at the same
 * time. checkXML is the only non-private method and must run before any of the private checks.
 */
public class XMLChecker
{
    private static final Logger LOG = LoggerFactory.getLogger(XMLChecker.class);

    /**
     * Classpath resource names of the schemas. The indexed variant is chosen when isIndexed is
     * true, and the same name is used for the temporary copy.
     */
    static final String XSD = "import.xsd";

    static final String INDEX_XSD = "index_import.xsd";

    /**
     * Configuration key that receives the local XML path, written only after validation and the
     * HDFS copy have succeeded.
     */
    static final String XML_PATH_KEY = "import.xml.path";

    /**
     * Optional Configuration key naming the directory for the XSD copy; TMP_XSD_PATH is the
     * fallback.
     */
    static final String XML_TMP_KEY = "import.xml.tmp";

    static final String XML_HDFS_PATH_KEY = "import.xml.hdfs.path";

    static final char SEPARATOR = File.separatorChar;

    /**
     * Built once at class load from the user.name system property, giving
     * /tmp/<user>/hbase/xsd4import where the separator is '/'.
     */
    static final String TMP_XSD_PATH = SEPARATOR + "tmp" + SEPARATOR
        + System.getProperty("user.name") + SEPARATOR + "hbase" + SEPARATOR
        + "xsd4import";

    /**
     * Set by checkXML and read by checkErrorLines, so XSD validation only works after a successful
     * parse.
     */
    private Document document;

    /**
     * Returns the parsed document. It returns null when no current Hadoop user is available, which
     * happens after all validation has passed but before anything is copied or recorded in conf. A
     * blank xml or tableName, or a null conf, fails before any file access.
     */
    protected Document checkXML(String xml, String tableName,
        Configuration conf, boolean isIndexed) throws IOException, UsageException
    {
        if (ContentUtil.isEmptyString(xml) || ContentUtil.isEmptyString(tableName)
            || null == conf)
        {
            throw new UsageException("Params' wrong.");
        }
        // 基本字符串检测
        File file = FileUtils.getFile(xml);

        SAXReader reader = new SAXReader();

        if (null == file)
        {
            throw new IOException("Failed to read XML file cause file is NULL.");
        }

        try
        {
            // With this feature on, the reader rejects any document that carries a DOCTYPE
            // declaration. A SAXException from setting the feature is reported the same way as a
            // parse failure.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = reader.read(file);
        }
        catch (DocumentException | SAXException e)
        {
            throw new UsageException("Fail to read XML file.", e);
        }

        // 对XML格式转换成java对象后检测
        List<Node> roots = document.selectNodes("/configuration/import");

        // An empty selection means the root is not configuration or it has no import child, and
        // nothing further is checked.
        if (ContentUtil.isNullList(roots))
        {
            throw new UsageException(
                "Format error in the XML file. Can't find correct tag <import>.");
        }

        // Format checks run before data checks; either one throws UsageException and stops before
        // the HDFS copy.
        checkXMLFormat(roots, conf, isIndexed);

        checkXMLData(roots, tableName, conf, isIndexed);

        try (FileSystem fs = FileSystem.newInstance(conf))
        {
            // Millisecond time followed by a random int gives a name that differs between runs.
            // The int may be negative, so 123 and -45 give "123-45".
            String fileName = String.valueOf(System.currentTimeMillis())
                + new SecureRandom().nextInt();
            Path local = new Path(file.toString());

            if (UserGroupInformation.getCurrentUser() == null)
            {
                LOG.error("Failed to get current user.");
                return null;
            }
            // The unqualified path string goes into conf; makeQualified then adds the file
            // system's scheme and authority for the copy.
            Path dest = new Path(
                    "/user" + File.separator + UserGroupInformation.getCurrentUser().getShortUserName() + File.separator + fileName);
            conf.set(XML_HDFS_PATH_KEY, dest.toString());

            dest = fs.makeQualified(dest);

            // The FileSystem came from newInstance rather than the shared cache, so closing it at
            // the end of the try block leaves other users' instances open. copyFromLocalFile keeps
            // the local file.
            fs.copyFromLocalFile(local, dest);
        }
        catch (IOException e)
        {
            // Errors from creating, using or closing the file system are logged and rethrown
            // unchanged.
            LOG.error("Failed to get/close file system.");
            throw e;
        }

        // Recorded last, so a set XML_PATH_KEY means the whole check and copy finished.
        conf.set(XML_PATH_KEY, xml);

        return document;
    }

    /**
     * Runs the structural checks on the first import element only, then validates the whole
     * document against the schema. Each check throws UsageException at the first problem and
     * quotes the tag text returned by XMLUtil.
     */
    private void checkXMLFormat(List<Node> importNodes, Configuration conf,
        boolean isIndexed) throws UsageException
    {
        String xsdName = isIndexed ? INDEX_XSD : XSD;
        // A trailing separator is added so the schema name can be appended directly.
        String outputXSDPath = conf.get(XML_TMP_KEY, TMP_XSD_PATH)
            + File.separator;
        File outputFile = FileUtils.getFile(outputXSDPath + xsdName);

        if (null == outputFile)
        {
            LOG.error("Failed to get temp xsd file.");
            throw new UsageException("Failed to get temp xsd file.");
        }

        File dir = FileUtils.getFile(outputXSDPath);
        // A failed mkdirs only logs a warning; if the directory is really missing, rewriteXsd then
        // fails while creating the file.
        if (!dir.exists() && !dir.mkdirs())
        {
            // 为了安全考虑，屏蔽换行符
            LOG.warn("Failed to create the directory {}", ContentUtil.replaceBlank(outputXSDPath));
        }
        rewriteXsd(xsdName, outputFile);

        Node node = importNodes.get(0);

        // Each column element must carry both the index and the type attribute.
        contentError(node, "/configuration/import/columns/column",
            new String[] { "index", "type" });

        String hasNormal = XMLUtil.checkPath(node,
            "qualifiers/normal", null, null);

        // The normal qualifiers are checked for a column attribute only when the probe of
        // qualifiers/normal returns empty or null text.
        if (ContentUtil.isEmptyOrNullString(hasNormal))
        {
            contentError(node,
                "/configuration/import/qualifiers/normal/qualifier",
                new String[] { "column" });
        }

        String hasComposite = XMLUtil.checkPath(node,
            "/configuration/import/qualifiers/composite",
            null, null);
        // 由用户自定义composite qualifier
        if (ContentUtil.isEmptyOrNullString(hasComposite)
            && !conf.getBoolean("user.defined.composite.column", false))
        {
            // With user.defined.composite.column false, the default, composite qualifiers must
            // carry a class attribute.
            contentError(node,
                "/configuration/import/qualifiers/composite/qualifier",
                new String[] { "class" });
        }

        // 二级索引时检查indices的路径格式
        checkXmlPath(isIndexed, node);

        // Schema validation runs last, after the targeted checks have had the chance to give their
        // more specific messages.
        checkErrorLines(outputFile);
    }

    /**
     * Copies the named schema, resolved relative to ImportData's package, into outputFile one byte
     * at a time. The file is first created with the permissions from
     * Utils.getDefaultFileAttribute. The options lack CREATE_NEW, so an existing file is kept and
     * those attributes apply only when the file is created. newOutputStream then opens with its
     * default options and truncates any earlier content.
     */
    private void rewriteXsd(String xsdName, File outputFile) throws UsageException
    {
        OutputStream out = null;
        try (InputStream in = ImportData.class.getResourceAsStream(xsdName))
        {
            FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(outputFile, true);
            EnumSet<StandardOpenOption> options = EnumSet
                .of(StandardOpenOption.CREATE, StandardOpenOption.WRITE);
            Files.newByteChannel(outputFile.toPath(), options, attr).close();
            out = Files.newOutputStream(outputFile.toPath());
            int ch = 0;
            while (-1 != (ch = in.read()))
            {
                out.write(ch);
            }
            out.flush();
        }
        catch (FileNotFoundException e)
        {
            // FileNotFoundException is caught before its superclass IOException and loses its
            // cause here; other I/O errors keep theirs.
            LOG.error("Fail to rewrite the XSD.");
            throw new UsageException("Fail to rewrite the XSD.");
        }
        catch (IOException e)
        {
            throw new UsageException("Fail to rewrite the XSD.", e);
        }
        finally
        {
            // in is closed by try-with-resources; out is opened inside the block, so it is closed
            // here, and a failure to close is only logged.
            if (null != out)
            {
                try
                {
                    out.close();
                }
                catch (Exception e)
                {
                    LOG.error("Failed to close FileOutputStream.");
                }
            }
        }
    }

    /**
     * Does nothing unless isIndexed is true. Any of the four probes returning non-empty text
     * rejects the file, and evaluation stops at the first probe that does.
     */
    private void checkXmlPath(boolean isIndexed, Node node)
        throws UsageException
    {
        if (isIndexed)
        {
            if (!ContentUtil.isEmptyOrNullString(
                XMLUtil.checkPath(node, "/configuration/import/indices", null, null))
                || !ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node,
                    "/configuration/import/indices/index", null, null))
                ||
                // 检查配置的索引列
                !ContentUtil.isEmptyOrNullString(XMLUtil.checkPath(node,
                    "/configuration/import/indices/index/index_column", null, null))
                || !ContentUtil.isEmptyOrNullString(
                    XMLUtil.checkPath(node,
                        "/configuration/import/indices/index/index_column/qualifier", null, null)))
            {
                throw new UsageException("Indices defined is in wrong format. That path "
                    + "should be ordered like this: "
                    + "/configuration/import/indices/index/index_column/qualifier");
            }
        }
    }

    /**
     * Any non-empty text from checkXMLByXSD is quoted in the error as the failing lines. Parser or
     * schema setup errors become UsageException with the cause attached.
     */
    private void checkErrorLines(File outputFile) throws UsageException
    {
        String errorLines;
        try
        {
            errorLines = XMLUtil.checkXMLByXSD(document,
                outputFile.getPath());
        }
        catch (ParserConfigurationException | SAXException e)
        {
            throw new UsageException("XSD parsing error.", e);
        }

        if (!ContentUtil.isEmptyOrNullString(errorLines))
        {
            throw new UsageException("The " + errorLines + " line format error in the XML file.");
        }
    }

    /**
     * Passes the required attribute names to XMLUtil.checkPath; any non-empty reply is the tag
     * text quoted in the error.
     */
    private void contentError(Node element, String path, String[] attr)
        throws UsageException
    {
        String error = XMLUtil.checkPath(element, path, attr, null);

        if (!ContentUtil.isEmptyOrNullString(error))
        {
            throw new UsageException("The tag " + error + " format error in the XML file");
        }
    }

    /**
     * Checks that span the document use the first import element: duplicate import ids, duplicate
     * composite classes, families that must exist in the table, and index families for indexed
     * loads. After those, each import element is checked in turn.
     */
    private void checkXMLData(List<Node> importNodes, String tableName,
        Configuration conf, boolean isIndexed) throws UsageException, IOException
    {
        Node node = importNodes.get(0);

        // 检查/configuration/import
        checkAndGetAttributes(node, "/configuration/import", "id");

        // 检查/configuration/import/qualifiers/composite
        if (!conf.getBoolean("user.defined.composite.column",
            false))
        {
            checkAndGetAttributes(node,
                "/configuration/import/qualifiers/composite/qualifier", "class");
        }

        checkFamilies(node, tableName, conf);

        if (isIndexed)
        {
            checkIndexFamilies(node, tableName, conf);
        }

        // 对rowkey的检查
        Map<String, String> rowkeyMap = new HashMap<String, String>(16);

        // 获取是否使用用户自定义的rowkey方式
        boolean userDefinedRowkey = conf.getBoolean("user.defined.rowkey", false);

        // rowkeyMap outlives each iteration, so rowkey clashes are found between different import
        // elements as well as within one.
        for (Node importNode : importNodes)
        {
            // 检查/configuration/import/columns/column
            List<String> columnIndex = checkAndGetAttributes(importNode, "columns/column",
                "index");

            // Column text values must be unique; they are the names that normal and composite
            // qualifiers refer to later.
            List<String> columnName = checkAndGetValues(importNode, "columns/column");

            // 检测column_num
            checkColumnNum(importNode, columnIndex);

            checkType(importNode);

            // 对rowkey的检查
            // 如果是用户自定义的rowkey方式，则不需要对rowkey进行任何检查
            if (!userDefinedRowkey)
            {
                checkRowkey(importNode, rowkeyMap);
            }

            // normal对column的检测
            checkAndGetAttributes(importNode, "qualifiers/normal", "family");

            // checkNormal and checkComposite use this iteration's columnName, so they must follow
            // checkAndGetValues.
            checkNormal(importNode, columnName);

            // composite的column检测
            checkComposite(importNode, columnName);

            if (isIndexed)
            {
                // 索引列类型检测
                checkIndexColumnType(importNode);

                // 检查index获取index name
                checkAndGetAttributes(importNode, "indices/index", "name");

                // 获取index column qualifier
                checkIndexColumnQualifier(importNode);
            }
        }
    }

    /**
     * Gathers qualifier names, without family, from every normal section and the single qualifier
     * of each composite, and requires every index_column qualifier to be among them. Only the
     * first indices element is read. Example: normal a and b, composite c and index qualifiers a
     * and d give an error listing [d], because removeAll strips the known names before the message
     * is built.
     */
    private void checkIndexColumnQualifier(Node element)
        throws UsageException
    {
        // 获取column由normal和composite组成的qualifier
        List<Node> columnList = XMLUtil.getElements(element, "qualifiers/normal");
        List<String> normalQualifiers = new ArrayList<>(16);
        List<String> indexQualifiers = new ArrayList<>(16);

        for (Node colNode : columnList)
        {
            normalQualifiers.addAll(XMLUtil.getValues(colNode, "qualifier"));
        }

        List<Node> composites = XMLUtil.getElements(element, "qualifiers/composite");
        for (Node composite : composites)
        {
            normalQualifiers.add(XMLUtil.getSingleValue(composite, "qualifier"));
        }

        List<Node> indices = XMLUtil.getElements(element, "indices");
        List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");
        for (Node index : indexes)
        {
            List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
            for (Node ic : indexColumns)
            {
                indexQualifiers.addAll(XMLUtil.getValues(ic, "qualifier"));
            }
        }

        if (!normalQualifiers.containsAll(indexQualifiers))
        {
            indexQualifiers.removeAll(normalQualifiers);
            throw new UsageException("Error in the XML file. The index column qualifiers "
                + indexQualifiers + " are not defined "
                + "as normal/composite qualifier in xml.");
        }
    }

    /**
     * Each type is lower-cased, then its first letter upper-cased, before lookup in
     * ProtoTypeEnum.ValueType, so "LONG" and "long" both become "Long". valueOf throwing
     * IllegalArgumentException on an unknown name is what rejects the type.
     */
    private void checkIndexColumnType(Node element) throws UsageException
    {
        try
        {
            List<String> types = XMLUtil.getAttributes(element,
                "indices/index/index_column/qualifier", "type");
            for (String type : types)
            {
                String typeInLowerCase = type.toLowerCase(Locale.ENGLISH);
                ProtoTypeEnum.ValueType
                    .valueOf(typeInLowerCase.substring(0, 1)
                        .toUpperCase(Locale.ENGLISH)
                        + typeInLowerCase.substring(1));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new UsageException("Data error in the XML file. Illegal "
                + "index column qualifier type specified. Supported are only: "
                + "String, Int, Float, Long, Double, Short, Byte, Char.");
        }
    }

    /**
     * Builds family:qualifier keys from the normal sections only: family f1 with qualifier q1
     * gives "f1:q1". Each index_column qualifier, prefixed with that index_column's family, must
     * be one of the keys, so index_column f2 with q1 gives "f2:q1" and fails. Only the first
     * indices element is read.
     */
    private void checkIndexFamilies(Node element, String tableName,
        Configuration conf) throws UsageException
    {
        // 获取所有配置的qualifier
        List<String> qualifiers = new ArrayList<>();

        List<Node> column = XMLUtil.getElements(element, "qualifiers/normal");
        for (Node colNode : column)
        {
            String family = ((Element) colNode).attribute("family").getValue();

            List<Node> normalNode = XMLUtil.getElements(colNode, "qualifier");
            for (Node columnInfo : normalNode)
            {
                String qualifierName = columnInfo.getStringValue();
                qualifiers.add(family + ':' + qualifierName);
            }
        }

        List<Node> indices = XMLUtil.getElements(element, "indices");
        List<Node> indexes = XMLUtil.getElements(indices.get(0), "index");
        for (Node index : indexes)
        {
            List<Node> indexColumns = XMLUtil.getElements(index, "index_column");
            for (Node ic : indexColumns)
            {
                String family = ((Element) ic).attribute("family").getValue();
                List<String> qualifierNames = XMLUtil.getValues(ic,
                    "qualifier");
                for (String qualifierName : qualifierNames)
                {
                    if (!qualifiers.contains(family + ':' + qualifierName))
                    {
                        throw new UsageException("Table [" + tableName
                            + "] doesn't have one of index qualifier ["
                            + family + ':' + qualifierName + "] defined "
                            + "as normal or composite qualifier.");
                    }
                }
            }
        }
    }

    /**
     * Holds a connection and the table open for the duration of the check. Every family named on a
     * normal or composite section must appear among the table descriptor's column family names.
     */
    private void checkFamilies(Node element, String tableName,
        Configuration conf) throws IOException
    {
        List<String> normalFamilies = XMLUtil.getAttributes(element,
            "/configuration/import/qualifiers/normal", "family");
        normalFamilies.addAll(XMLUtil.getAttributes(element,
            "/configuration/import/qualifiers/composite", "family"));
        try(Connection connection = ConnectionFactory.createConnection(conf);
            Table table = connection.getTable(TableName.valueOf(tableName)))
        {
            TableDescriptor descriptor = table.getDescriptor();
            Set<byte[]> families = descriptor.getColumnFamilyNames();
            for (String familyFromXml : normalFamilies)
            {
                if (!families.contains(Bytes.toBytes(familyFromXml)))
                {
                    throw new UsageException(
                        "Table [" + tableName + "] doesn't have family [" + familyFromXml + ']');
                }
            }
        }
        catch (UsageException e)
        {
            // UsageException passes through without the log line. Any other IOException, from
            // connecting, reading the descriptor or closing, is logged with the table name and
            // rethrown.
            throw e;
        }
        catch (IOException e)
        {
            // 为了安全考虑，屏蔽换行符
            LOG.error("Failed to close HTable {}", ContentUtil.replaceBlank(tableName));
            throw e;
        }
    }

    /**
     * The import element must carry column_num, and no column index may exceed it: with column_num
     * 5, index 5 passes and 6 fails. A non-numeric value in either ends in the "must be number"
     * error.
     */
    private void checkColumnNum(Node element, List<String> columnIndex)
        throws UsageException
    {
        try
        {
            int columnsNum = Integer.valueOf(((Element) element).attribute("column_num")
                .getValue()
                .trim());

            for (String index : columnIndex)
            {
                if (Integer.valueOf(index) > columnsNum)
                {
                    throw new UsageException(
                        "Data error in the XML file. "
                            + "Colunm's index[index] is greater than columns'num[columnsNum].");
                }
            }
        }
        catch (NumberFormatException e)
        {
            throw new UsageException(
                "Data error in the XML file. Colunm's index[index] must be number.");
        }
    }

    /**
     * Each column type is upper-cased and looked up in ProtoTypeEnum. failedType is updated before
     * each lookup, so the message names the type that failed.
     */
    private void checkType(Node element) throws UsageException
    {
        String failedType = null;
        try
        {
            List<String> types = XMLUtil.getAttributes(element, "columns/column", "type");
            for (String type : types)
            {
                failedType = type;
                ProtoTypeEnum.valueOf(type.toUpperCase(Locale.ENGLISH));
            }
        }
        catch (IllegalArgumentException e)
        {
            throw new UsageException("Data error in the XML file. Illegal type [" + failedType + "].");
        }
    }

    /**
     * Requires a non-empty rowkey that El can be built from without an ElException.
     * AssembleHandler combines the rowkey with the column values, types and indices into one
     * string. That string keys rowkeyMap, with this import's trimmed column_num as the value. A
     * repeat is rejected only when its column_num equals the stored one; with a different
     * column_num it is accepted and the stored value stays unchanged.
     */
    private void checkRowkey(Node element, Map<String, String> rowkeyMap)
        throws UsageException
    {
        String rowkey = XMLUtil.getSingleValue(element, "rowkey");
        if (ContentUtil.isEmptyOrNullString(rowkey))
        {
            throw new UsageException("No rowkey expression here.");
        }

        try
        {
            new El(rowkey);
        }
        catch (ElException e)
        {
            throw new UsageException("Illegal rowkey expression.", e);
        }

        List<String> columns = XMLUtil.getValues(element, "columns/column");
        List<String> types = XMLUtil.getAttributes(element, "columns/column", "type");
        List<String> indexs = XMLUtil.getAttributes(element, "columns/column", "index");

        // 组装rowkey表达式并检查是否重复定义
        AssembleHandler handler = new AssembleHandler();
        String rowkeyTran = handler.assemble(rowkey, columns, types, indexs);
        String columnNum = ((Element) element).attribute("column_num").getValue().trim();

        if (!rowkeyMap.containsKey(rowkeyTran))
        {
            rowkeyMap.put(rowkeyTran, columnNum);
        }
        else if (ContentUtil.isEqual(rowkeyMap.get(rowkeyTran), columnNum))
        {
            throw new UsageException("Can't defined exactly the same rowkey.");
        }
    }

    /**
     * 获取并且检测是否重复，如果重复则抛出异常
     */
    private List<String> checkAndGetAttributes(Node element, String path,
        String attr) throws UsageException
    {
        // A null or empty list counts as having no duplicates and is returned as it is.
        List<String> attrs = XMLUtil.getAttributes(element, path, attr);
        if (!ContentUtil.isNullList(attrs) && XMLUtil.isRepeated(attrs))
        {
            throw new UsageException("Data error in the XML file. Duplicated "
                + attr);
        }
        return attrs;
    }

    /**
     * 获取并且判断是否重复，如果重复则抛出异常
     */
    private List<String> checkAndGetValues(Node element, String path)
        throws UsageException
    {
        // Unlike checkAndGetAttributes, the list goes to isRepeated without an empty check, and
        // the path is quoted in the duplicate error.
        List<String> values = XMLUtil.getValues(element, path);
        if (XMLUtil.isRepeated(values))
        {
            throw new UsageException("Data error in the XML file. Duplicated "
                + path);
        }

        return values;
    }

    // 此方法不能对index_column中的column进行检测
    private void checkNormal(Node element, List<String> columnName)
        throws UsageException
    {
        // For each normal section, the family attribute must be non-blank after trimming and the
        // qualifier texts must be unique within the section. Each qualifier's column attribute
        // must also name a column text. Example: with columns A and B, a qualifier whose column is
        // C fails with "Nonexistent column : C".
        List<Node> columnList = XMLUtil.getElements(element, "qualifiers/normal");
        String family = null;
        for (Node colNode : columnList)
        {
            family = ((Element) colNode).attribute("family").getValue();
            if (ContentUtil.isEqual("", family.trim()))
            {
                throw new UsageException(
                    "Data error in the XML file. Illegal family[family].");
            }

            List<String> qualifiers = XMLUtil.getValues(colNode, "qualifier");
            if (XMLUtil.isRepeated(qualifiers))
            {
                throw new UsageException(
                    "Data error in the XML file. Duplicated qualifiers.");
            }

            List<String> columns = XMLUtil.getAttributes(colNode, "qualifier", "column");

            for (String column : columns)
            {
                if (!columnName.contains(column))
                {
                    throw new UsageException(
                        "Data error in the XML file. Nonexistent column : "
                            + column);
                }
            }
        }
    }

    /**
     * For each composite section, the class of its first qualifier must pass isValidJavaClassName
     * and the qualifier text must be non-empty. Its own columns/column values must be unique and
     * all declared. Its qualifier is then compared with the normal and other composite qualifiers
     * of the same family.
     */
    private void checkComposite(Node element, List<String> columnName)
        throws UsageException
    {
        List<Node> composites = XMLUtil.getElements(element, "qualifiers/composite");
        for (Node composite : composites)
        {
            String family = ((Element) composite).attribute("family")
                .getValue();

            Node qualifierNode = XMLUtil.getElements(composite, "qualifier").get(0);
            String className = ((Element) qualifierNode).attribute("class").getValue();
            if (!ContentUtil.isValidJavaClassName(className))
            {
                throw new UsageException(
                    "Data error in the XML file. Wrong class name format.");
            }

            String qualifier = XMLUtil.getSingleValue(composite, "qualifier");
            if (ContentUtil.isEmptyOrNullString(qualifier))
            {
                throw new UsageException("Data error in the XML file. Illegal qualifier in composite.");
            }

            List<String> compositeColumns = checkAndGetValues(composite, "columns/column");

            for (String column : compositeColumns)
            {
                if (!columnName.contains(column))
                {
                    throw new UsageException(
                        "Data error in the XML file. Nonexistent column.");
                }
            }

            // Both comparisons throw the same duplicate error, so their order only decides which
            // one reports first.
            checkCompositeByNormal(element, composite, family);

            checkCompositeByComposite(element, composite, family, className);
        }
    }

    /**
     * Finds normal sections whose family attribute equals family and compares the composite
     * qualifier with the qualifiers of the first match only. Example: a normal section in family f
     * with qualifier x and a composite in family f with qualifier x are rejected.
     */
    private void checkCompositeByNormal(Node element, Node composite, String family)
        throws UsageException
    {
        List<Node> qualByFamily = XMLUtil.getElements(element, "qualifiers/normal", "family", family);
        if (null != qualByFamily && !qualByFamily.isEmpty())
        {
            String compositeQual = XMLUtil.getSingleValue(composite, "qualifier");
            List<String> quals = XMLUtil.getValues(qualByFamily.get(0), "qualifier");

            for (String qual : quals)
            {
                if (ContentUtil.isEqual(compositeQual, qual))
                {
                    throw new UsageException(
                        "Data error in the XML file. Duplicated qualifiers.");
                }
            }
        }
    }

    /**
     * Two composites in family f with qualifiers y and y fail when the first of them is checked; y
     * and z pass. The reference comparison below skips the composite being checked.
     */
    private void checkCompositeByComposite(Node element, Node composite,
        String family, String clazz) throws UsageException
    {
        List<Node> cqualByFamily = XMLUtil.getElements(element, "qualifiers/composite", "family", family);
        if (null != cqualByFamily)
        {
            // Runs only when the family has more than one composite. The current composite itself
            // is skipped.
            if (1 < cqualByFamily.size())
            {
                String compositeQual = XMLUtil.getSingleValue(composite, "qualifier");
                for (Node node : cqualByFamily)
                {
                    if (node == composite)
                    {
                        continue;
                    }

                    String qual = XMLUtil.getSingleValue(node, "qualifier");

                    if (ContentUtil.isEqual(compositeQual, qual))
                    {
                        throw new UsageException(
                            "Data error in the XML file. Duplicated qualifiers.");
                    }
                }
            }
        }
    }
}
