/*
 * Tests PackageUtil's file helpers on the local file system. combineFiles merges a folder's task
 * files into one named file, including through a viewfs mount. java2Class, class2Jar and jar2Class
 * then compile sources, pack the classes and unpack them.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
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
        // Across "a\n\nb\n" and "c\n", the blank line is gone from the result, and only a, b and c
        // are left.
        PackageUtil.combineFiles(new Configuration(), several.getPath(), "badlinesFile", true);
        // The task files are removed and only the merged file is left, apart from checksum files.
        assertEquals(Arrays.asList("badlinesFile"), Arrays.asList(several.list((d, n) -> !n.endsWith(".crc"))));
        assertEquals(Arrays.asList("a", "b", "c"),
            IndexImportDataTest.sorted(Files.readAllLines(new File(several, "badlinesFile").toPath())));

        File one = tmp.newFolder("one");
        Files.write(new File(one, "attempt_1").toPath(), "a\n".getBytes(StandardCharsets.UTF_8));
        PackageUtil.combineFiles(new Configuration(), one.getPath(), "badlinesFile", true);
        // Without a filter here, the single-file case must leave no .crc file beside the result.
        assertEquals(Arrays.asList("badlinesFile"), Arrays.asList(one.list()));

        // children named by a full path with an authority, on a shared file system that stays open
        File linked = tmp.newFolder("linked");
        Files.write(new File(linked, "attempt_1").toPath(), "d\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(linked, "attempt_2").toPath(), "e\n".getBytes(StandardCharsets.UTF_8));
        Configuration conf = new Configuration();
        conf.set("fs.viewfs.mounttable.cluster.link./bad", linked.toURI().toString());
        FileSystem fs = FileSystem.get(URI.create("viewfs://cluster/"), conf);
        PackageUtil.combineFiles(conf, "viewfs://cluster/bad", "badlinesFile", true);
        assertEquals(Arrays.asList("d", "e"),
            IndexImportDataTest.sorted(Files.readAllLines(new File(linked, "badlinesFile").toPath())));
        // The cached FileSystem must still be the same instance after the merge.
        assertSame(fs, FileSystem.get(URI.create("viewfs://cluster/"), conf));
    }

    @Test
    public void compilesSourcesThatUseEachOtherAndUnpacksTheirJar() throws Exception {
        File java = tmp.newFolder("java", "p");
        // A and B refer to each other, so they compile only if both are compiled together.
        Files.write(new File(java, "A.java").toPath(), "package p; public class A { B b; }".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(java, "B.java").toPath(), "package p; public class B { A a; }".getBytes(StandardCharsets.UTF_8));
        String classes = tmp.getRoot() + "/class";
        assertTrue(PackageUtil.java2Class(classes, java.getParent()));
        PackageUtil.class2Jar(classes, tmp.getRoot() + "/p.jar");
        // Unpacking must restore the package folders, so each class file is found under p/.
        PackageUtil.jar2Class(tmp.getRoot() + "/p.jar", tmp.newFolder("unpacked").getPath());
        assertTrue(new File(tmp.getRoot(), "unpacked/p/A.class").isFile());
        assertTrue(new File(tmp.getRoot(), "unpacked/p/B.class").isFile());
    }
}
