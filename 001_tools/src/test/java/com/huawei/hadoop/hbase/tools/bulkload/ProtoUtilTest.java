/*
 * Tests the bulkload code that turns composite qualifiers into generated classes, plus two
 * helpers. The first test runs ProtoUtil.main on an import XML and loads the jar it writes through
 * a URLClassLoader. It then checks that each generated class packs chosen fields of a split line
 * into bytes that its static parseFrom reads back through typed getters. The other tests cover the
 * usage text for bad arguments, the cases ProtoHandler.createProto refuses, and how ColumnModifier
 * inverts bytes and flips operators.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.filter.CompareFilter.CompareOp;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProtoUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void buildsAJarWhoseClassesCombineColumnsAndReadThemBack() throws Exception {
        // Four typed columns feed two composites in family c: t.Person packs name and age, and
        // t.Grade packs score and vip.
        File xml = tmp.newFile("composite.xml");
        Files.write(xml.toPath(), ("<configuration><import id=\"x\" column_num=\"4\"><columns>"
            + "<column index=\"1\" type=\"string\">name</column><column index=\"2\" type=\"int\">age</column>"
            + "<column index=\"3\" type=\"double\">score</column><column index=\"4\" type=\"boolean\">vip</column>"
            + "</columns><qualifiers>"
            + "<composite family=\"c\"><qualifier class=\"t.Person\">p</qualifier><columns><column>name</column>"
            + "<column>age</column></columns></composite>"
            + "<composite family=\"c\"><qualifier class=\"t.Grade\">g</qualifier><columns><column>score</column>"
            + "<column>vip</column></columns></composite>"
            + "</qualifiers></import></configuration>").getBytes(StandardCharsets.UTF_8));
        // The jar directory and file name go in as -D options ahead of the XML path, and the
        // loader below opens dir/c.jar.
        String dir = tmp.getRoot() + "/jar";
        ProtoUtil.main(new String[] {"-Dhbase.composite.jar.path=" + dir, "-Dhbase.composite.jar.name=c.jar",
            xml.getPath()});

        // The test's own class loader is the parent, so the cast to CompositeHandlerInterface
        // works on the interface class the test already holds.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {new File(dir, "c.jar").toURI().toURL()},
            getClass().getClassLoader())) {
            // One split input line. Person takes positions 0 and 1, so name is "ann" and age reads
            // back as the Integer 31.
            String[] line = {"ann", "31", "7.5", "true"};
            Class<?> person = loader.loadClass("t.Person");
            byte[] cell = ((CompositeHandlerInterface) person.getDeclaredConstructor().newInstance())
                .getCompositeColsBytes(line, new Integer[] {0, 1});
            Object read = person.getMethod("parseFrom", byte[].class).invoke(null, cell);
            assertEquals("ann", person.getMethod("getName").invoke(read));
            assertEquals(31, person.getMethod("getAge").invoke(read));
            Class<?> grade = loader.loadClass("t.Grade");
            CompositeHandlerInterface handler = (CompositeHandlerInterface) grade.getDeclaredConstructor().newInstance();
            // Positions 2 and 3 give Grade "7.5" and "true", which read back as the Double 7.5 and
            // the Boolean true.
            read = grade.getMethod("parseFrom", byte[].class).invoke(null,
                handler.getCompositeColsBytes(line, new Integer[] {2, 3}));
            assertEquals(7.5, grade.getMethod("getScore").invoke(read));
            assertEquals(true, grade.getMethod("getVip").invoke(read));
            try {
                // Positions fill the composite columns in order, so score receives "seven", which
                // is not a double.
                handler.getCompositeColsBytes(new String[] {"seven", "true"}, new Integer[] {0, 1});
                fail();
            } catch (BadlinesException e) {
                // a value that does not parse makes the line bad
            }
        }
    }

    @Test
    public void printsTheUsageForWrongArgumentsOrXml() throws Exception {
        // Two bad calls: no arguments at all, and a path to an XML file that was never created.
        // Both must end in an IOException whose message starts with the usage line.
        for (String[] args : new String[][] {{}, {tmp.getRoot() + "/none.xml"}}) {
            try {
                ProtoUtil.main(args);
                fail(Arrays.toString(args));
            } catch (IOException e) {
                assertEquals(0, e.getMessage().indexOf("Usage: ProtoUtil <xmlfile>"));
            }
        }
    }

    @Test
    public void protoHandlerChecksClassNameAndListSizes() {
        // Each call must return false: a class name without a package, a lower-case simple name,
        // two types for one name, a null type list, and the unsupported type date.
        ProtoHandler handler = new ProtoHandler(new Configuration());
        String dir = tmp.getRoot() + "/";
        assertFalse(handler.createProto(Arrays.asList("int"), Arrays.asList("age"), "Person", dir));
        assertFalse(handler.createProto(Arrays.asList("int"), Arrays.asList("age"), "t.person", dir));
        assertFalse(handler.createProto(Arrays.asList("int", "int"), Arrays.asList("age"), "t.Person", dir));
        assertFalse(handler.createProto(null, Arrays.asList("age"), "t.Person", dir));
        assertFalse(handler.createProto(Arrays.asList("date"), Arrays.asList("age"), "t.Person", dir));
    }

    @Test
    public void columnModifierInvertsBytesAndComparisons() {
        // desc maps to SORT_DESC and asc maps to null, meaning no modifier. On the system-value
        // side, null and 0 stand for that same no-modifier case.
        ColumnModifier desc = ColumnModifier.fromDDLValue("desc");
        assertEquals(ColumnModifier.SORT_DESC, desc);
        assertNull(ColumnModifier.fromDDLValue("asc"));
        assertEquals(1, ColumnModifier.toSystemValue(desc));
        assertEquals(0, ColumnModifier.toSystemValue(null));
        assertNull(ColumnModifier.fromSystemValue(0));
        // With offset 1 and length 2, apply returns only the inverted slice: 0x01 becomes 0xFE and
        // 0xFF becomes 0x00, and the leading 9 is left out.
        assertArrayEquals(new byte[] {(byte) 0xFE, 0x00}, desc.apply(new byte[] {9, 1, (byte) 0xFF}, 1, 2));
        // Inversion is a bitwise NOT: 'a' is 0x61, and ~0x61 is 0x9E.
        assertEquals((byte) 0x9E, desc.apply((byte) 'a'));
        // Inverted bytes reverse every ordering operator, while EQUAL maps to itself.
        CompareOp[][] pairs = {{CompareOp.EQUAL, CompareOp.EQUAL}, {CompareOp.GREATER, CompareOp.LESS},
            {CompareOp.GREATER_OR_EQUAL, CompareOp.LESS_OR_EQUAL}, {CompareOp.LESS, CompareOp.GREATER},
            {CompareOp.LESS_OR_EQUAL, CompareOp.GREATER_OR_EQUAL}};
        for (CompareOp[] pair : pairs) {
            assertEquals(pair[1], desc.transform(pair[0]));
        }
        try {
            // NOT_EQUAL has no mapping and is refused with an exception that names the operator.
            desc.transform(CompareOp.NOT_EQUAL);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("Illegal operator: NOT_EQUAL", e.getMessage());
        }
    }
}
