/*
 * Runs IndexImportData against the shared local HBase on a two-region table with two secondary
 * indices. It then loads the HFiles and scans every row, checking that the index rows sit beside
 * the data rows of their region and that bad lines are gathered into one file. A second run checks
 * that the indices are still listed once each and active.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;

import com.huawei.hadoop.hbase.tools.LocalHBase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.hindex.client.HIndexAdmin;
import org.apache.hadoop.hbase.hindex.client.impl.HIndexClient;
import org.apache.hadoop.hbase.hindex.common.HIndexSpecification;
import org.apache.hadoop.hbase.hindex.server.manager.HIndexManager;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.util.Pair;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class IndexImportDataTest {
    /**
     * The row key is the id. Index by_name covers d:name, and by_name_age covers d:name (String)
     * and d:age (Int).
     */
    static final String XML = "<configuration><import id=\"u\" column_num=\"3\">"
        + "<columns><column index=\"1\" type=\"string\">id</column><column index=\"2\" type=\"string\">name</column>"
        + "<column index=\"3\" type=\"int\">age</column></columns>"
        + "<rowkey>id</rowkey><badlines>age &lt; 0</badlines>"
        + "<qualifiers><normal family=\"d\"><qualifier column=\"name\">name</qualifier>"
        + "<qualifier column=\"age\">age</qualifier></normal></qualifiers>"
        + "<indices><index name=\"by_name\"><index_column family=\"d\"><qualifier>name</qualifier>"
        + "</index_column></index><index name=\"by_name_age\"><index_column family=\"d\">"
        + "<qualifier type=\"String\">name</qualifier><qualifier type=\"Int\">age</qualifier></index_column></index>"
        + "</indices></import></configuration>";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * With skip.bad.lines set, bad lines are written out and the run still returns 0.
     */
    int run(File xml, File input, String out, String bad) throws Exception {
        return ToolRunner.run(LocalHBase.conf(), new IndexImportData(), new String[] {"-Dimport.hfile.output=" + out,
            "-Dimport.bad.lines.output=" + bad, "-Dimport.skip.bad.lines=true", "-Dimport.separator=,",
            "-Dhbase.composite.jar.path=" + tmp.getRoot() + "/jar", xml.getPath(), "indexed", input.getPath()});
    }

    @Test
    public void importsDataAndIndexRowsIntoTheDataRowsRegions() throws Exception {
        // Split key "m" puts a1 in the first region and x9 in the second.
        TableName tableName = LocalHBase.createTable("indexed", "m", "d");
        File xml = tmp.newFile();
        Files.write(xml.toPath(), XML.getBytes(StandardCharsets.UTF_8));
        File input = tmp.newFolder("in");
        // b2's age of -1 fails the rule, and "broken" has too few fields.
        Files.write(new File(input, "a.txt").toPath(), "a1,ann,31\nb2,ben,-1\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(input, "b.txt").toPath(), "x9,xia,22\nbroken\n".getBytes(StandardCharsets.UTF_8));
        String bad = tmp.getRoot() + "/bad";

        assertEquals(0, run(xml, input, tmp.getRoot() + "/hfiles", bad));
        LocalHBase.load(tmp.getRoot() + "/hfiles", tableName);

        List<String> rows = new ArrayList<>();
        try (Table table = LocalHBase.connection().getTable(tableName);
             ResultScanner scanner = table.getScanner(new Scan())) {
            for (Result result : scanner) {
                rows.add(Bytes.toStringBinary(result.getRow()) + " " + result.size());
            }
        }
        // Each index row starts with its region's start key (empty for the first region, "m" for
        // the second), then the index name, the values and the data row key, all split by zero
        // bytes. Data rows hold two cells, name and age.
        assertEquals(Arrays.asList("\\x00by_name\\x00ann\\x00a1 1", "\\x00by_name_age\\x00ann\\x0031\\x00a1 1", "a1 2",
            "m\\x00by_name\\x00xia\\x00x9 1", "m\\x00by_name_age\\x00xia\\x0022\\x00x9 1", "x9 2"), rows);
        // Only the first output folder is read; its merged file is named badlinesFile.
        File[] badDirs = new File(bad).listFiles();
        assertEquals(Arrays.asList("b2,ben,-1", "broken"),
            sorted(Files.readAllLines(new File(badDirs[0], "badlinesFile").toPath())));

        // a second run adds no index again
        assertEquals(0, run(xml, input, tmp.getRoot() + "/hfiles2", bad));
        List<String> indices = new ArrayList<>();
        try (HIndexAdmin admin = HIndexClient.newHIndexAdmin(LocalHBase.connection().getAdmin())) {
            for (Pair<HIndexSpecification, HIndexManager.IndexState> index : admin.listIndices(tableName)) {
                indices.add(index.getFirst() + " " + index.getSecond());
            }
        }
        // An index is described as its name with its family:qualifier:TYPE columns, followed by
        // its state.
        assertEquals(Arrays.asList("by_name[d:name:STRING] ACTIVE", "by_name_age[d:name:STRING, d:age:INT] ACTIVE"),
            indices);
    }

    /**
     * Sorts in natural order in place and returns the same list.
     */
    static List<String> sorted(List<String> lines) {
        lines.sort(null);
        return lines;
    }
}
