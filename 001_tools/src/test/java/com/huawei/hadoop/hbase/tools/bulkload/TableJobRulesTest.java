/*
 * Checks the option validation of UpdateData, DeleteData and RowCounter without a table, plus
 * ContentUtil.checkTargetColumn and the ordering done by DeleteSortReducer. The check methods
 * return 0 for accepted input and -1 for rejected input. An accepted row key expression is also
 * written back into the Configuration in a rewritten form. RowCounter is driven through main and
 * must stop with its usage message.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class TableJobRulesTest {
    /**
     * Short helper giving the bytes of s through Bytes.toBytes.
     */
    static byte[] b(String s) {
        return Bytes.toBytes(s);
    }

    @Test
    public void updateNeedsColumnsOfUpToThreePartsAndOneValueEach() {
        // A qualifier entry is family, family:column or family:column:value. A fourth part, or a
        // null array, gives -1.
        assertEquals(-1, UpdateData.checkQual((String[]) null));
        assertEquals(-1, UpdateData.checkQual(new String[] {"f1:c1:v:w"}));
        assertEquals(0, UpdateData.checkQual(new String[] {"f1", "f1:c1", "f1:c1:v"}));
        // There must be one new value for each qualifier entry: no values, or one value for two
        // entries, gives -1.
        assertEquals(-1, UpdateData.checkNewValue(new String[] {"f1"}, null));
        assertEquals(-1, UpdateData.checkNewValue(new String[] {"f1", "f2:c"}, new String[] {"v"}));
        assertEquals(0, UpdateData.checkNewValue(new String[] {"f1", "f2:c"}, new String[] {"v", "w"}));
    }

    @Test
    public void deleteNeedsARangeAndColumnsOfUpToThreeParts() {
        // Configuration(false) loads no default resources, so only the keys set in this test are
        // present.
        Configuration conf = new Configuration(false);
        // With neither range key set, the check fails.
        assertEquals(-1, DeleteData.checkRowKey(conf));
        conf.set("delete.rowkey.start", "a");
        conf.set("delete.rowkey.stop", "b");
        assertEquals(0, DeleteData.checkRowKey(conf));
        // delete.qualifier is a comma-separated list that follows the same one-to-three-part rule.
        conf.set("delete.qualifier", "f:c:v:w");
        assertEquals(-1, DeleteData.checkQual(conf));
        conf.set("delete.qualifier", "f,f:c,f:c:v");
        assertEquals(0, DeleteData.checkQual(conf));
    }

    @Test
    public void rowKeyExpressionsAreCheckedAndBoundToTheRowKey() throws Exception {
        Configuration conf = new Configuration(false);
        // A missing closing parenthesis makes the expression fail to parse.
        conf.set("update.rowkey.value", "substring(0,2 == 'ab'");
        assertEquals(-1, UpdateData.checkRowKey(conf));
        conf.set("update.rowkey.value", "substring(0,2) == 'ab'");
        assertEquals(0, UpdateData.checkRowKey(conf));
        // Once accepted, the expression is stored back with the class name in front, so substring
        // is called as UpdateData.substring.
        assertEquals("UpdateData.substring(0,2) == 'ab'", conf.get("update.rowkey.value"));
        // The range keys stay set because DeleteData.checkRowKey also checks the range, as the -1
        // at the top of the previous test shows.
        conf.set("delete.rowkey.start", "a");
        conf.set("delete.rowkey.stop", "b");
        conf.set("delete.rowkey.value", "substring(0,2 == 'ab'");
        assertEquals(-1, DeleteData.checkRowKey(conf));
        conf.set("delete.rowkey.value", "substring(0,2) == 'ab'");
        assertEquals(0, DeleteData.checkRowKey(conf));
        assertEquals("DeleteData.substring(0,2) == 'ab'", conf.get("delete.rowkey.value"));
        // the counter stops with its usage: a column without a value, an expression that does not parse
        assertUsage("-Dcounter.qualifier=f1:c1");
        assertUsage("-Dcounter.rowkey.value=substring(0,2 == 'ab'");
    }

    /**
     * RowCounter.main must throw an IOException carrying the usage text instead of returning.
     * hbase.test.avoid.system.exit is passed as the argument after the option.
     */
    static void assertUsage(String option) throws Exception {
        try {
            RowCounter.main(new String[] {option, "hbase.test.avoid.system.exit"});
            fail(option);
        } catch (IOException e) {
            assertTrue(e.getMessage().startsWith("Usage: <tablename>"));
        }
    }

    @Test
    public void targetColumnMustHoldTheGivenValue() {
        Result row = Result.create(Arrays.asList(new KeyValue(b("r"), b("f"), b("c"), b("v"))));
        // Without a value, only the column has to exist. With a value, the stored value must be
        // equal. A missing column or a null row gives false.
        assertTrue(ContentUtil.checkTargetColumn(row, b("f"), b("c")));
        assertTrue(ContentUtil.checkTargetColumn(row, b("f"), b("c"), b("v")));
        assertFalse(ContentUtil.checkTargetColumn(row, b("f"), b("c"), b("w")));
        assertFalse(ContentUtil.checkTargetColumn(row, b("f"), b("d")));
        assertFalse(ContentUtil.checkTargetColumn(null, b("f"), b("c")));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void deleteMarkersOfARowAreWrittenSorted() throws Exception {
        // The mocked context records each written KeyValue as family:qualifier followed by its
        // type name.
        DeleteSortReducer.Context context = mock(DeleteSortReducer.Context.class);
        List<String> written = new ArrayList<>();
        doAnswer(call -> {
            KeyValue kv = call.getArgument(1);
            written.add(Bytes.toString(CellUtil.cloneFamily(kv)) + ":" + Bytes.toString(CellUtil.cloneQualifier(kv))
                + " " + KeyValue.Type.codeToType(kv.getTypeByte()));
            return null;
        }).when(context).write(any(), any());
        // Both deletes are for row r at timestamp 5. addColumns gives a DeleteColumn marker for
        // all versions, addColumn with a timestamp gives a Delete for one version, and addFamily
        // gives a DeleteFamily.
        Delete first = new Delete(b("r"), 5L).addColumns(b("f2"), b("c")).addColumn(b("f1"), b("b"), 5L);
        Delete second = new Delete(b("r"), 5L).addFamily(b("f1")).addColumns(b("f1"), b("a"));
        new DeleteSortReducer().reduce(new ImmutableBytesWritable(b("r")), Arrays.asList(first, second), context);
        // Markers come out in KeyValue order whatever order the Deletes arrived in: f1 before f2,
        // and within f1 the family marker with its empty qualifier comes ahead of a and b.
        assertEquals(Arrays.asList("f1: DeleteFamily", "f1:a DeleteColumn", "f1:b Delete", "f2:c DeleteColumn"), written);
    }
}
