/*
 * Runs the three table jobs against LocalHBase tables filled with the same seven cells. UpdateData
 * and DeleteData write HFiles to a temporary directory, and LocalHBase.load brings them into the
 * table. cells then reads the whole table back as ordered "row family:qualifier=value" strings.
 * RowCounter jobs are built directly, and their ROWS counter is read once the job completes.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hadoop.hbase.tools.LocalHBase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.mapreduce.Job;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** UpdateData, DeleteData and RowCounter on a filled table, each through its own entry point. */
public class TableJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Four rows: ab1 and ab2 start with a, while cd1 and zz9 do not. The value x sits in ab1
     * f1:c1, cd1 f1:c1 and zz9 f2:c1, which the filters below rely on.
     */
    static TableName fill(String name) throws Exception {
        TableName tableName = LocalHBase.createTable(name, "m", "f1", "f2");
        try (Table table = LocalHBase.connection().getTable(tableName)) {
            String[][] cells = {{"ab1", "f1", "c1", "x"}, {"ab1", "f1", "c2", "y"}, {"ab1", "f2", "c1", "z"},
                {"ab2", "f1", "c1", "q"}, {"ab2", "f2", "c9", "w"}, {"cd1", "f1", "c1", "x"}, {"zz9", "f2", "c1", "x"}};
            for (String[] cell : cells) {
                table.put(new Put(Bytes.toBytes(cell[0])).addColumn(Bytes.toBytes(cell[1]), Bytes.toBytes(cell[2]),
                    Bytes.toBytes(cell[3])));
            }
        }
        return tableName;
    }

    /**
     * A full scan returns rows in key order and cells in family and qualifier order, so the list
     * can be compared with a fixed expected list.
     */
    static List<String> cells(TableName tableName) throws Exception {
        List<String> cells = new ArrayList<>();
        try (Table table = LocalHBase.connection().getTable(tableName);
             ResultScanner scanner = table.getScanner(new Scan())) {
            for (Result result : scanner) {
                for (Cell cell : result.rawCells()) {
                    cells.add(Bytes.toString(CellUtil.cloneRow(cell)) + " " + Bytes.toString(CellUtil.cloneFamily(cell))
                        + ":" + Bytes.toString(CellUtil.cloneQualifier(cell)) + "=" + Bytes.toString(CellUtil.cloneValue(cell)));
                }
            }
        }
        return cells;
    }

    @Test
    public void updatesColumnsValuesAndFamiliesInTheRange() throws Exception {
        TableName tableName = fill("updated");
        String out = tmp.getRoot() + "/update";
        // Qualifiers pair with new values by position: f1:c1 changes to NEW only where it holds x,
        // and every column of f2 changes to V2. The range a to z covers ab1, ab2 and cd1, since
        // zz9 sorts after z, and the expression then drops cd1. So ab1 f1:c1 becomes NEW, ab2
        // f1:c1 keeps q, and the f2 cells of ab1 and ab2 both become V2.
        UpdateData.main(new String[] {"-Dupdate.qualifier=f1:c1:x,f2", "-Dupdate.qualifier.new.value=NEW,V2",
            "-Dupdate.rowkey.start=a", "-Dupdate.rowkey.stop=z", "-Dupdate.rowkey.value=substring(0,1) == 'a'",
            "-Dupdate.hfile.output=" + out, "updated"});
        LocalHBase.load(out, tableName);
        assertEquals(Arrays.asList("ab1 f1:c1=NEW", "ab1 f1:c2=y", "ab1 f2:c1=V2", "ab2 f1:c1=q", "ab2 f2:c9=V2",
            "cd1 f1:c1=x", "zz9 f2:c1=x"), cells(tableName));
    }

    @Test
    public void updateSetupThatFailsGivesNoJob() throws Exception {
        fill("unupdated");
        Configuration conf = LocalHBase.conf();
        // Family g is not in the table, so no job is built.
        conf.set("update.qualifier", "g:c");
        assertNull(UpdateData.createSubmittableJob(conf, new String[] {"unupdated"}));
        conf.set("update.qualifier", "f1:c1");
        // tmp.newFile creates a plain file, so the partitions path below it cannot be created, and
        // the job setup fails as well.
        conf.set("hbase.fs.tmp.dir", tmp.newFile().getPath() + "/partitions");
        assertNull(UpdateData.createSubmittableJob(conf, new String[] {"unupdated"}));
    }

    @Test
    public void deletesFamiliesColumnsAndValuesInTheRange() throws Exception {
        TableName tableName = fill("deleted");
        String out = tmp.getRoot() + "/delete";
        // The range a to d covers ab1, ab2 and cd1, and the expression drops cd1. ab1 loses f1:c1
        // (which holds x), f1:c2 and f2:c1. ab2 keeps f1:c1 because it holds q, but loses f2:c9
        // with the family.
        DeleteData.main(new String[] {"-Ddelete.rowkey.start=a", "-Ddelete.rowkey.stop=d",
            "-Ddelete.qualifier=f1:c1:x,f1:c2,f2", "-Ddelete.rowkey.value=substring(0,2) != 'cd'",
            "-Ddelete.hfile.output=" + out, "deleted"});
        LocalHBase.load(out, tableName);
        assertEquals(Arrays.asList("ab2 f1:c1=q", "cd1 f1:c1=x", "zz9 f2:c1=x"), cells(tableName));

        // without qualifiers every family of the table goes
        DeleteData.main(new String[] {"-Ddelete.rowkey.start=c", "-Ddelete.rowkey.stop=d",
            "-Ddelete.hfile.output=" + out + "2", "deleted"});
        // The second job writes to its own output directory, and its range c to d covers only cd1.
        LocalHBase.load(out + "2", tableName);
        // a value put after the delete is seen
        try (Table table = LocalHBase.connection().getTable(tableName)) {
            table.put(new Put(Bytes.toBytes("cd1")).addColumn(Bytes.toBytes("f2"), Bytes.toBytes("n"), Bytes.toBytes("v")));
        }
        // cd1 f1:c1 is gone with its family, zz9 lies outside c to d, and the new f2:n cell shows.
        assertEquals(Arrays.asList("ab2 f1:c1=q", "cd1 f2:n=v", "zz9 f2:c1=x"), cells(tableName));
    }

    @Test
    public void countsTheRowsHoldingAValueAndMatchingTheExpression() throws Exception {
        // Expected counts: all four rows without settings. ab1, cd1 and ab2 each hold one listed
        // value, so a row needs only one. Starting at b leaves cd1 and zz9, of which only cd1
        // matches. The last expression excludes only zz9.
        fill("counted");
        assertEquals(4, count());
        assertEquals(3, count("counter.qualifier", "f1:c1:x,f2:c9:w"));
        assertEquals(1, count("counter.qualifier", "f1:c1:x,f2:c9:w", "counter.rowkey.start", "b"));
        // main rewrites substring(...) so that it is called on the row key
        assertEquals(3, count("counter.rowkey.value", "rowcounter2.substring(0,1) != 'z'"));
    }

    /**
     * Settings come as key, value pairs, so an odd count would index past the end. The job runs in
     * place with progress output off, and it must succeed before ROWS is read.
     */
    static long count(String... settings) throws Exception {
        Configuration conf = LocalHBase.conf();
        for (int i = 0; i < settings.length; i += 2) {
            conf.set(settings[i], settings[i + 1]);
        }
        Job job = RowCounter.createSubmittableJob(conf, new String[] {"counted"});
        assertTrue(job.waitForCompletion(false));
        return job.getCounters().findCounter(RowCounter.RowCounterMapper.Counters.ROWS).getValue();
    }
}
