package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PackageUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void mergesTheBadLineFilesIntoOne() throws Exception {
        File several = tmp.newFolder("several");
        Files.write(new File(several, "attempt_1").toPath(), "a\n\nb\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(several, "attempt_2").toPath(), "c\n".getBytes(StandardCharsets.UTF_8));
        PackageUtil.combineFiles(new Configuration(), several.getPath(), "badlinesFile", true);
        assertEquals(Arrays.asList("badlinesFile"), Arrays.asList(several.list((d, n) -> !n.endsWith(".crc"))));
        assertEquals(Arrays.asList("a", "b", "c"),
            IndexImportDataTest.sorted(Files.readAllLines(new File(several, "badlinesFile").toPath())));

        File one = tmp.newFolder("one");
        Files.write(new File(one, "attempt_1").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
        PackageUtil.combineFiles(new Configuration(), one.getPath(), "badlinesFile", true);
        assertEquals(Arrays.asList("badlinesFile"), Arrays.asList(one.list()));
    }
}
