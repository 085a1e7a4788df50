/*
 * Drives ImportSortReducer through a mocked Context, capturing each written KeyValue as "row
 * family:qualifier=value". Each reduced value is a protobuf list whose first entry names the
 * schema and whose later entries fill that schema's qualifiers in order. The test checks qualifier
 * mapping across two schemas, skipped empty values and several lines sharing one row key.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.google.protobuf.ByteString;
import com.huawei.hadoop.hbase.tools.common.protobuf.ColumnValues;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImportSortReducerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The first string passed is the schema id, and the rest are the column values.
     */
    static ImmutableBytesWritable values(String... values) {
        ColumnValues.MRInfoBean.Builder builder = ColumnValues.MRInfoBean.newBuilder();
        for (String value : values) {
            builder.addColumnValue(ByteString.copyFromUtf8(value));
        }
        return new ImmutableBytesWritable(builder.build().toByteArray());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void mapsValuesToTheQualifiersOfTheirSchema() throws Exception {
        // Schema u maps to f:a, f:b and the composite c:p, and schema o maps to g:z.
        Configuration conf = ImportRulesTest.xmlConf(tmp, "<configuration>"
            + "<import id=\"u\" column_num=\"2\"><qualifiers><normal family=\"f\"><qualifier column=\"a\">a</qualifier>"
            + "<qualifier column=\"b\">b</qualifier></normal>"
            + "<composite family=\"c\"><qualifier class=\"x.P\">p</qualifier></composite></qualifiers></import>"
            + "<import id=\"o\" column_num=\"1\"><qualifiers><normal family=\"g\"><qualifier column=\"z\">z</qualifier>"
            + "</normal></qualifiers></import></configuration>");
        // setup and write are both served by the mock, so no Hadoop job runs.
        ImportSortReducer.Context context = mock(ImportSortReducer.Context.class);
        when(context.getConfiguration()).thenReturn(conf);
        List<String> written = new ArrayList<>();
        doAnswer(call -> {
            KeyValue kv = call.getArgument(1);
            written.add(Bytes.toString(CellUtil.cloneRow(kv)) + " " + Bytes.toString(CellUtil.cloneFamily(kv)) + ":"
                + Bytes.toString(CellUtil.cloneQualifier(kv)) + "=" + Bytes.toString(CellUtil.cloneValue(kv)));
            return null;
        }).when(context).write(any(), any());

        ImportSortReducer reducer = new ImportSortReducer();
        // setup must run before reduce, because the schemas come from the configuration it
        // returns.
        reducer.setup(context);
        // an empty value writes no cell, and the following values keep their qualifiers
        reducer.reduce(new ImmutableBytesWritable(Bytes.toBytes("r1")), once(values("u", "", "2", "P")), context);
        reducer.reduce(new ImmutableBytesWritable(Bytes.toBytes("r2")), once(values("o", "9")), context);
        // several lines of one row key: the values of each of them are written
        reducer.reduce(new ImmutableBytesWritable(Bytes.toBytes("r3")),
            once(values("u", "1", "", ""), values("o", "8")), context);
        // Within r1, c:p comes before f:b, so the cells of a row are written in family order, not
        // in qualifier order.
        assertEquals(Arrays.asList("r1 c:p=P", "r1 f:b=2", "r2 g:z=9", "r3 f:a=1", "r3 g:z=8"), written);
    }

    /** Values as Hadoop hands them to a reducer: they iterate once. */
    static Iterable<ImmutableBytesWritable> once(ImmutableBytesWritable... values) {
        Iterator<ImmutableBytesWritable> iterator = Arrays.asList(values).iterator();
        return () -> iterator;
    }
}
