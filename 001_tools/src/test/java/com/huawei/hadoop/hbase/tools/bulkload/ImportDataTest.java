/*
 * Runs the whole import end to end against the shared local HBase, from an XML of two schemas and
 * two inputs to HFiles loaded into a table, then reads the table back. It checks row keys built by
 * the expression functions, normal and composite cells, rows absent for bad lines, the jars
 * shipped with the job and the bad-line files.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hbase.tools.LocalHBase;
import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportDataTest {
    /**
     * Two schemas. The user schema builds its key from reverse(name) and a reformatted day, marks
     * lines with age below zero as bad, and packs age and city into one composite cell of family
     * p. The order schema keys on a cleaned id and the amount formatted to two decimals.
     */
    static final String XML = "<configuration>\n"
        + "<import id=\"user\" column_num=\"4\">\n"
        + "  <columns><column index=\"1\" type=\"string\">name</column><column index=\"2\" type=\"int\">age</column>\n"
        + "    <column index=\"3\" type=\"string\">city</column><column index=\"4\" type=\"string\">day</column></columns>\n"
        + "  <rowkey>reverse(name) + '_' + converse(day, \"yyyy-MM-dd\", \"yyyyMMdd\")</rowkey>\n"
        + "  <badlines>age &lt; 0</badlines>\n"
        + "  <qualifiers>\n"
        + "    <normal family=\"f\"><qualifier column=\"name\">n</qualifier><qualifier column=\"city\">c</qualifier></normal>\n"
        + "    <composite family=\"p\"><qualifier class=\"test.model.Profile\">profile</qualifier>\n"
        + "      <columns><column>age</column><column>city</column></columns></composite>\n"
        + "  </qualifiers>\n"
        + "</import>\n"
        + "<import id=\"order\" column_num=\"2\">\n"
        + "  <columns><column index=\"1\" type=\"string\">id</column><column index=\"2\" type=\"double\">amount</column></columns>\n"
        + "  <rowkey>'o' + replace(id, \"-\", \"\") + '_' + format(amount, \"0.00\")</rowkey>\n"
        + "  <qualifiers><normal family=\"f\"><qualifier column=\"amount\">amount</qualifier></normal></qualifiers>\n"
        + "</import>\n"
        + "</configuration>\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    File write(String name, String content) throws Exception {
        File file = new File(tmp.getRoot(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    @Test
    public void importsTwoSchemasFromTwoInputsThroughHFiles() throws Exception {
        // The split key "m" gives the table two regions, and families f and p match the two
        // schemas' qualifiers.
        TableName tableName = LocalHBase.createTable("import_all", "m", "f", "p");
        File xml = write("import.xml", XML);
        // Line by line: alice is good; bob fails the age rule; the empty line is bad; the first
        // zed has an empty city; carol's "2x" is not an int; the second zed repeats zed's key.
        File users = write("in/users.txt", "alice|30|paris|1990-01-15\nbob|-3|rome|1985-06-01\n\nzed|41||1979-12-31\n"
            + "carol|2x|oslo|1999-02-02\nzed|50|lima|1979-12-31\n");
        // "only" has one field where the order schema needs two, so it becomes a bad line.
        File orders = write("in2/orders.txt", "A-100|12.5\nonly\n");
        String out = tmp.getRoot() + "/hfiles";
        String bad = tmp.getRoot() + "/bad";

        ImportData tool = new ImportData();
        // The code source of JUnit's Test class is passed through -libjars, so the check below can
        // find that path in tmpjars.
        String libJar = Test.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        // Users are given as a file and orders as their folder, so both input kinds are exercised.
        int status = ToolRunner.run(LocalHBase.conf(), tool, new String[] {"-libjars", libJar,
            "-Dimport.hfile.output=" + out, "-Dimport.bad.lines.output=" + bad, "-Dimport.separator=0x7C",
            "-Dhbase.composite.jar.path=" + tmp.getRoot() + "/jar", xml.getPath(), tableName.getNameAsString(),
            users.getPath(), orders.getParent()});
        assertEquals(0, status);
        // the jars of -libjars are shipped beside the composite-column jar
        String jars = tool.getConf().get("tmpjars");
        // The generated composite-column jar is expected to follow the -libjars entries in
        // tmpjars.
        assertTrue(jars, jars.startsWith("file:" + libJar + ",") && jars.endsWith("/proto4composite.jar"));
        LocalHBase.load(out, tableName);

        try (Table table = LocalHBase.connection().getTable(tableName)) {
            // Traced key: reverse("alice") is "ecila", and converse turns 1990-01-15 into
            // 19900115, so the key is "ecila_19900115".
            Result alice = table.get(new Get(Bytes.toBytes("ecila_19900115")));
            assertEquals("alice", Bytes.toString(alice.getValue(Bytes.toBytes("f"), Bytes.toBytes("n"))));
            assertEquals("paris", Bytes.toString(alice.getValue(Bytes.toBytes("f"), Bytes.toBytes("c"))));
            Object profile = readComposite(alice.getValue(Bytes.toBytes("p"), Bytes.toBytes("profile")));
            assertEquals(30, profile.getClass().getMethod("getAge").invoke(profile));
            assertEquals("paris", profile.getClass().getMethod("getCity").invoke(profile));
            // two lines with one row key: both are written, the empty city writes no cell
            Result zed = table.get(new Get(Bytes.toBytes("dez_19791231")));
            // The city comes from the second zed line, the only one of the two with a city.
            assertEquals("lima", Bytes.toString(zed.getValue(Bytes.toBytes("f"), Bytes.toBytes("c"))));
            assertEquals("zed", Bytes.toString(zed.getValue(Bytes.toBytes("f"), Bytes.toBytes("n"))));
            // 'o' plus "A-100" without its dash gives "oA100", and 12.5 in the "0.00" format gives
            // "12.50".
            Result order = table.get(new Get(Bytes.toBytes("oA100_12.50")));
            // The cell keeps the input text as it was, not the formatted number in the key.
            assertEquals("12.5", Bytes.toString(order.getValue(Bytes.toBytes("f"), Bytes.toBytes("amount"))));
            assertFalse(order.containsColumn(Bytes.toBytes("f"), Bytes.toBytes("n")));
            // bob's line is bad, so no row exists for his key and getRow() is null.
            assertNull(table.get(new Get(Bytes.toBytes("bor_19850601"))).getRow());
        }
        List<String> badLines = new ArrayList<>();
        // The bad-line output holds one folder level of files; the Hadoop checksum files ending in
        // .crc are skipped.
        for (File dir : new File(bad).listFiles()) {
            for (File file : dir.listFiles((d, n) -> !n.endsWith(".crc"))) {
                badLines.addAll(Files.readAllLines(file.toPath()));
            }
        }
        Collections.sort(badLines);
        // Sorted, the empty line comes first; these four are all the lines expected to be
        // rejected.
        assertEquals(Arrays.asList("", "bob|-3|rome|1985-06-01", "carol|2x|oslo|1999-02-02", "only"), badLines);
    }

    /** Reads a composite cell back through the class that ProtoUtil generates for it. */
    Object readComposite(byte[] cell) throws Exception {
        // The composite class is generated again from the same field types and names as the XML's
        // age (int) and city (string).
        String dir = tmp.getRoot() + "/readback/";
        new ProtoHandler(new Configuration()).createCompositeProto(Arrays.asList("int", "string"),
            Arrays.asList("age", "city"), "test.model.Profile", dir, "profile.jar");
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(dir, "profile.jar").toURI().toURL()},
            getClass().getClassLoader());
        // The jar's loader has the test's loader as parent, and parseFrom is called statically
        // with the cell bytes.
        return loader.loadClass("test.model.Profile").getMethod("parseFrom", byte[].class).invoke(null, cell);
    }
}
