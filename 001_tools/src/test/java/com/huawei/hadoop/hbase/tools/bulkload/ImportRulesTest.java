/*
 * Tests the import rules one step at a time, without a cluster: how AssembleHandler rewrites
 * column names in a formula, how DefaultHandler types values for the key and the bad-line rule,
 * and how the expression functions report bad data with BadlinesException but report a wrong
 * expression with ElException. It also checks that the separator may be given either as text or as
 * hex.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.huawei.hadoop.hbase.tools.common.expression.AssembleHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.nutz.el.El;
import org.nutz.el.ElException;
import org.nutz.lang.Lang;

public class ImportRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void assembleReplacesWholeColumnNamesByTheirPositions() {
        List<String> types = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        List<String> replacers = new ArrayList<>();
        // "age" is column 3 and "page" is column 1, so they become positions 2 and 0. "page" is
        // replaced as a whole name, not through the "age" inside it. The output lists follow the
        // order of the column names given.
        String formula = new AssembleHandler().assemble("page + age", Arrays.asList("age", "page"),
            Arrays.asList("int", "string"), Arrays.asList("3", "1"), types, indexes, replacers);
        assertEquals("PREFIXDATA0 + PREFIXDATA2", formula);
        assertEquals(Arrays.asList("int", "string"), types);
        assertEquals(Arrays.asList(2, 0), indexes);
        assertEquals(Arrays.asList("PREFIXDATA2", "PREFIXDATA0"), replacers);
        // An empty formula gives null.
        assertEquals(null, new AssembleHandler().assemble("", Arrays.asList("a"), Arrays.asList("int"),
            Arrays.asList("1")));
    }

    @Test
    public void defaultHandlerTypesTheValuesAndRejectsBadOnes() throws Exception {
        // The key adds 1 to the int age, and the rule rejects lines where age is over 99 or vip is
        // false.
        Configuration conf = xmlConf(tmp, "<configuration><import id=\"x\" column_num=\"3\"><columns>"
            + "<column index=\"1\" type=\"string\">name</column><column index=\"2\" type=\"int\">age</column>"
            + "<column index=\"3\" type=\"boolean\">vip</column></columns>"
            + "<rowkey>name + (age + 1) + vip</rowkey><badlines>age &gt; 99 || !vip</badlines>"
            + "<qualifiers><normal family=\"f\"><qualifier column=\"age\">a</qualifier></normal></qualifiers>"
            + "</import></configuration>");
        // Only the first and only import of this XML is used.
        RegulationDomain regulation = new ImportData.Parser(conf).getRegulations(false, false)[0];
        DefaultHandler handler = new DefaultHandler();

        // "41" plus 1 gives 42, and "TRUE" reads as true, so the key is "zed42true".
        assertEquals("zed42true", Bytes.toString(handler.getRowkeyBytes(new String[] {"zed", "41", "TRUE"}, regulation)));
        assertFalse(handler.isBadlines(new String[] {"zed", "41", "true"}, regulation));
        assertTrue(handler.isBadlines(new String[] {"zed", "100", "true"}, regulation));
        // "yes" is not accepted as the boolean true, so the line counts as bad.
        assertTrue(handler.isBadlines(new String[] {"zed", "41", "yes"}, regulation));
        try {
            // A non-number in a typed column must surface as a BadlinesException carrying this
            // exact message.
            handler.getRowkeyBytes(new String[] {"zed", "4x", "true"}, regulation);
            fail();
        } catch (BadlinesException e) {
            assertEquals("NumberFormatException : Fail to parse rowkey value. [4x] is not a number.", e.getMessage());
        }
    }

    /** A configuration whose uploaded import XML, as the tasks read it, is the given text. */
    static Configuration xmlConf(TemporaryFolder tmp, String xml) throws Exception {
        // The path is local, and the Configuration's default file system resolves it.
        File file = tmp.newFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        conf.set("import.xml.hdfs.path", file.getPath());
        return conf;
    }

    @Test
    public void functionsTellBadDataFromBadExpressions() {
        // The handler is created only for its side effect. The function calls below rely on it
        // being built first.
        new DefaultHandler();
        // Traced: "abc" reversed, the date reformatted, 3.14159 in the "0.00" format, and "--"
        // replaced by a space.
        assertEquals("cba-19900115-3.14-a b", El.eval(Lang.context(),
            "reverse('abc') + '-' + converse('1990-01-15', 'yyyy-MM-dd', 'yyyyMMdd') + '-' + format(3.14159, '0.00')"
                + " + '-' + replace('a--b', '--', ' ')"));
        // to_number yields a Long.
        assertEquals(42L, El.eval(Lang.context(), "to_number('42')"));
        assertTrue((Integer) El.eval(Lang.context(), "rand(3)") < 3);
        // data that does not fit: a bad line
        assertBadLine("converse('15/01/1990', 'yyyy-MM-dd', 'yyyyMMdd')");
        assertBadLine("to_number('4x')");
        assertBadLine("format('abc', '0.00')");
        // expressions that are wrong whatever the data
        assertWrongExpression("converse('1990-01-15', 'yyyy-MM-dd')");
        assertWrongExpression("converse('1990-01-15', 'nonsense', 'yyyyMMdd')");
        assertWrongExpression("rand('x')");
        assertWrongExpression("replace('a', '(', '')");
        assertWrongExpression("format(1, '0.0', 2)");
        assertWrongExpression("to_number()");
    }

    /**
     * fail throws an AssertionError, which the catch does not take, so an expression that
     * evaluates fine fails the test. Any other exception also ends the test.
     */
    static void assertBadLine(String expression) {
        try {
            El.eval(Lang.context(), expression);
            fail(expression);
        } catch (BadlinesException e) {
            // a bad line
        }
    }

    static void assertWrongExpression(String expression) {
        try {
            El.eval(Lang.context(), expression);
            fail(expression);
        } catch (ElException e) {
            // a wrong expression
        }
    }

    @Test
    public void separatorIsGivenAsTextOrHex() throws Exception {
        // Each spelling goes through a fresh tool.
        for (String separator : new String[] {"|", "0x7C"}) {
            ImportData tool = new ImportData();
            // stops at the missing XML, after the separator is set
            assertEquals(-1, ToolRunner.run(new Configuration(), tool, new String[] {"-Dimport.hfile.output=/tmp/x",
                "-Dimport.separator=" + separator, tmp.getRoot() + "/none.xml", "t", "in"}));
            // Both spellings must leave the same encoded value in the configuration.
            assertEquals("fA==", tool.getConf().get("import.separator"));
        }
    }
}
