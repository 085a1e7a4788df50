/*
 * Checks XMLChecker.checkXML against the table checked, which has family f. Each case assembles an
 * import XML from the fragments below and writes it to a temporary file. It then expects either a
 * non-null result or a UsageException with an exact message. The indexed flag turns on checking of
 * the indices section. A table that does not exist fails with TableNotFoundException instead.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.huawei.hadoop.hbase.tools.LocalHBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableNotFoundException;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XMLCheckerTest {
    /**
     * Two columns: name, a string at index 1, and age, an int at index 2.
     */
    static final String COLUMNS = "<columns><column index=\"1\" type=\"string\">name</column>"
        + "<column index=\"2\" type=\"int\">age</column></columns>";
    /**
     * Maps column name to qualifier n in family f. Later cases edit this text with replace.
     */
    static final String NORMAL = "<qualifiers><normal family=\"f\"><qualifier column=\"name\">n</qualifier></normal></qualifiers>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void table() throws Exception {
        LocalHBase.createTable("checked", null, "f");
    }

    static String xml(String imports) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<configuration>\n" + imports + "\n</configuration>\n";
    }

    static String xmlImport(String id, String columnNum, String body) {
        return "<import id=\"" + id + "\" column_num=\"" + columnNum + "\">" + body + "</import>";
    }

    void check(String xml, boolean indexed) throws Exception {
        check(xml, indexed, "checked");
    }

    /**
     * Each check gets its own file and its own import.xml.tmp folder, so cases do not share
     * output.
     */
    void check(String xml, boolean indexed, String table) throws Exception {
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Configuration conf = LocalHBase.conf();
        conf.set("import.xml.tmp", tmp.newFolder().getPath());
        assertNotNull(new XMLChecker().checkXML(file.getPath(), table, conf, indexed));
    }

    /**
     * Only a UsageException with exactly this message passes; any other exception propagates and
     * fails the test.
     */
    void assertRejected(String xml, boolean indexed, String message) throws Exception {
        try {
            check(xml, indexed);
            fail("accepted: " + xml);
        } catch (UsageException e) {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void rejectsWhatBreaksTheSchemaOrTheTable() throws Exception {
        // The accepted baseline that each rejected case below changes in one place.
        check(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)), false);
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "\n<key>name</key>" + NORMAL)), false,
            "The 4 line format error in the XML file.");
        assertRejected("<configuration/>", false, "Format error in the XML file. Can't find correct tag <import>.");
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL.replace("\"f\"", "\"g\""))),
            false, "Table [checked] doesn't have family [g]");
        // Two imports share the id a.
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)
            + xmlImport("a", "1", COLUMNS + "<rowkey>age</rowkey>" + NORMAL)), false,
            "Data error in the XML file. Duplicated id");
        try {
            check(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)), false, "missing");
            fail();
        } catch (TableNotFoundException e) {
            // the table cannot be checked
        }
    }

    @Test
    public void rejectsWrongColumnsRowkeysAndQualifiers() throws Exception {
        // A column without its type attribute.
        assertRejected(xml(xmlImport("a", "2", COLUMNS.replace(" type=\"int\"", "") + "<rowkey>name</rowkey>" + NORMAL)),
            false, "The tag /configuration/import/columns/column:type format error in the XML file");
        // column_num is 1 while age has index 2.
        assertRejected(xml(xmlImport("a", "1", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)), false,
            "Data error in the XML file. Colunm's index[index] is greater than columns'num[columnsNum].");
        assertRejected(xml(xmlImport("a", "2", COLUMNS.replace("int", "date") + "<rowkey>name</rowkey>" + NORMAL)),
            false, "Data error in the XML file. Illegal type [date].");
        // The rowkey expression has an unclosed call.
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>reverse(name</rowkey>" + NORMAL)), false,
            "Illegal rowkey expression.");
        // The ids differ, but both imports use the same rowkey.
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)
            + xmlImport("b", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL)), false,
            "Can't defined exactly the same rowkey.");
        // The qualifier points at nick, which is not a column.
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>" + NORMAL.replace("\"name\"", "\"nick\""))),
            false, "Data error in the XML file. Nonexistent column : nick");
        // The template takes the class name first, then the qualifier name.
        String composite = "<composite family=\"f\"><qualifier class=\"%s\">%s</qualifier>"
            + "<columns><column>name</column><column>age</column></columns></composite></qualifiers>";
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>"
            + NORMAL.replace("</qualifiers>", String.format(composite, "Person", "p")))), false,
            "Data error in the XML file. Wrong class name format.");
        // The composite reuses qualifier n, which the normal qualifier already takes.
        assertRejected(xml(xmlImport("a", "2", COLUMNS + "<rowkey>name</rowkey>"
            + NORMAL.replace("</qualifiers>", String.format(composite, "a.Person", "n")))), false,
            "Data error in the XML file. Duplicated qualifiers.");
    }

    @Test
    public void rejectsIndexesOutsideTheQualifiersOrTypes() throws Exception {
        // The template takes the qualifier type first, then its name.
        String index = "<indices><index name=\"i\"><index_column family=\"f\"><qualifier type=\"%s\">%s</qualifier>"
            + "</index_column></index></indices>";
        String body = COLUMNS + "<rowkey>name</rowkey>" + NORMAL;
        // A lower-case string type is accepted for an index on the normal qualifier n.
        check(xml(xmlImport("a", "2", body + String.format(index, "string", "n"))), true);
        // The type is accepted, but no qualifier defines f:nick.
        assertRejected(xml(xmlImport("a", "2", body + String.format(index, "String", "nick"))), true,
            "Table [checked] doesn't have one of index qualifier [f:nick] defined as normal or composite qualifier.");
        assertRejected(xml(xmlImport("a", "2", body + String.format(index, "Date", "n"))), true,
            "Data error in the XML file. Illegal index column qualifier type specified. "
                + "Supported are only: String, Int, Float, Long, Double, Short, Byte, Char.");
        // indexed is true, but the import has no indices section.
        assertRejected(xml(xmlImport("a", "2", body)), true, "Indices defined is in wrong format. That path should be "
            + "ordered like this: /configuration/import/indices/index/index_column/qualifier");
    }
}
