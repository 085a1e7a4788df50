/*
 * Compiles Java sources into class files, packs a class directory into a jar, unpacks a jar into a
 * directory, and merges the files of a Hadoop directory into one. java2Class gathers sources
 * through findAllFiles and compiles them with the system compiler, and class2Jar walks the class
 * tree through jarProcess. jar2Class reverses the packing and checks every entry's target against
 * the output directory with isWithinDirectory. combineFiles reads each child line by line through
 * writeTo, which buffers lines in one list via writeFile and writes them in batches. Every method
 * is static and keeps no state between calls.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.Utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileAttribute;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.io.LineIterator;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A package util for Bulk Load.<br>
 */
public class PackageUtil {

    private static final Logger LOG = LoggerFactory.getLogger(PackageUtil.class);
    /**
     * Buffer size in bytes (4096) passed to fs.create for the merged output in combineFiles.
     */
    private static final int BUFFER_SIZE = 0x1000;
    /**
     * Number of buffered lines (4096) at which writeFile writes the batch out.
     */
    private static final int BADLINE_FLUSH_COUNT = 0x1000;

    /**
     * Compiles every .java file under javaDir, searched recursively, into classFilePath; javaDir is
     * the source path, so the files may refer to each other. Returns false on an empty or null
     * argument, or at the first file that fails to compile. Classes compiled before that failure
     * stay in classFilePath.
     */
    public static boolean java2Class(String classFilePath, String javaDir) {

        if (ContentUtil.isEmptyOrNullString(classFilePath) || ContentUtil.isEmptyOrNullString(javaDir)) {
            return false;
        }
        File classPath = new File(classFilePath);
        if (!classPath.exists()) {
            // mkdir creates only the last path element; a failure is only logged and compilation
            // still runs.
            if (!classPath.mkdir()) {
                LOG.warn("Failed to create the directory {}", ContentUtil.replaceBlank(classFilePath));
            }
        }

        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();

        File file = new File(javaDir);
        List<String> allFiles = new ArrayList<String>(16);
        findAllFiles(file, allFiles);

        for (String javaFile : allFiles) {
            if (javaFile.endsWith(".java")) {
                // Each file gets its own compiler run, and a non-zero result is a failure. Null
                // streams send compiler messages to the standard streams. With -sourcepath,
                // sources referenced by this file are compiled into the same output directory as
                // well.
                int ret = compiler.run(null, null, null, "-d", classFilePath, "-sourcepath", javaDir, javaFile);
                if (0 != ret) {
                    LOG.error("Failed to compile java to class.");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Collects the paths of all files under the given directory recursively.
     *
     * @param file the directory to search
     * @param allFiles the list receiving the file paths
     */
    public static void findAllFiles(File file, List<String> allFiles) {

        if ((null == file) || (null == allFiles)) {
            return;
        }

        // A plain file passed as the root adds nothing. Regular files below it are added, and
        // every other entry is searched as a directory.
        if (file.isDirectory()) {
            File[] subFiles = file.listFiles();
            for (File sf : subFiles) {
                if (sf.isFile()) {
                    allFiles.add(sf.getPath());
                } else {
                    findAllFiles(sf, allFiles);
                }
            }
        }
    }

    /**
     * Packs every file under classFilePath into the jar jarFileName with an empty manifest, with
     * entry names relative to classFilePath. Empty or null arguments return without writing. An
     * IOException is logged and rethrown.
     */
    public static void class2Jar(String classFilePath, String jarFileName) throws IOException {

        if (ContentUtil.isEmptyOrNullString(classFilePath) || ContentUtil.isEmptyOrNullString(jarFileName)) {
            return;
        }

        final File f = FileUtils.getFile(jarFileName);

        try (OutputStream fos = Files.newOutputStream(f.toPath());
                             JarOutputStream out = new JarOutputStream(fos, new Manifest())
        ) {
            // The permission attribute comes from Utils.getDefaultFileAttribute; the channel
            // opened below writes no data and is closed at once.
            FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(f, true);
            EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE);
            Files.newByteChannel(f.toPath(), options, attr).close();
            File classFile = new File(classFilePath);
            // Starting with an empty base keeps the root directory's own name out of entry names,
            // so classes/com/A.class becomes the entry "com/A.class".
            jarProcess(out, classFile, "");
        } catch (IOException e) {
            LOG.error("Failed to package class to jar {}", ContentUtil.replaceBlank(jarFileName));
            throw e;
        }
    }

    /**
     * Adds file to out under the entry name base, recursing through directories; base is the path
     * relative to the packed root.
     */
    private static void jarProcess(JarOutputStream out, File file, String base) throws IOException {

        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            // The '/' is added only below the root. For example, the root's child "com" gets base
            // "com", and its file A.class then gets "com/" + "A.class".
            base = base.length() == 0 ? "" : base + '/';
            for (File classFile : fileList) {
                jarProcess(out, classFile, base + classFile.getName());
            }
        } else {
            // Only regular files get entries, so directories appear in the jar only through their
            // files' names.
            out.putNextEntry(new JarEntry(base));
            FileInputStream in = null;
            try {
                in = new FileInputStream(file);
                int n;
                byte[] buffer = new byte[1024];
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                if (in != null) {
                    try {
                        // A close failure is only logged, so the entry already written stays in
                        // the jar.
                        in.close();
                    } catch (IOException e) {
                        LOG.error("Failed to close FileInputStream for file {}", file.getCanonicalPath());
                    }
                }
            }

        }
    }

    /**
     * Extracts every entry of the jar file into outputDirectory. Empty strings return at once.
     * Files that already exist are kept and not overwritten. An entry whose canonical target lies
     * outside outputDirectory aborts with an IOException.
     */
    public static void jar2Class(String file, String outputDirectory) throws IOException {

        if (ContentUtil.isEmptyString(file) || ContentUtil.isEmptyString(outputDirectory)) {
            return;
        }

        File baseDir = FileUtils.getFile(outputDirectory);
        try (FileInputStream fis = new FileInputStream(file);
             JarInputStream in = new JarInputStream(fis)) {
            JarEntry jarEntry = in.getNextJarEntry();

            while (null != jarEntry) {

                if (jarEntry.isDirectory()) {
                    String name = jarEntry.getName();
                    // Directory entry names end in '/', which the substring drops, so "com/"
                    // becomes outputDirectory + separator + "com".
                    String dir = outputDirectory + File.separator + name.substring(0, name.length() - 1);
                    File f = FileUtils.getFile(dir);
                    if (null == f) {
                        throw new IOException("Fail to get file.");
                    }
                    if (!isWithinDirectory(baseDir, f)) {
                        throw new IOException("Jar entry is outside of the output directory.");
                    }
                    // mkdir creates only the last level and returns false when the directory
                    // exists; either way this is only logged.
                    if (!f.mkdir()) {
                        LOG.warn("Failed to create the directory {}", ContentUtil.replaceBlank(dir));
                    }
                } else {
                    String fileName = outputDirectory + File.separator + jarEntry.getName();
                    File f = FileUtils.getFile(fileName);
                    if (null == f) {
                        throw new IOException("Fail to get file.");
                    }
                    if (!isWithinDirectory(baseDir, f)) {
                        throw new IOException("Jar entry is outside of the output directory.");
                    }
                    // The skipped entry's data is left unread; getNextJarEntry moves past it.
                    if (f.exists()) {
                        jarEntry = in.getNextJarEntry();
                        continue;
                    }
                    // Jars without directory entries, such as those of class2Jar, need the parents.
                    FileUtils.forceMkdirParent(f);
                    // The exists check just above passed, so false here means the file appeared in
                    // between; this is only logged.
                    if (!f.createNewFile()) {
                        LOG.warn("Found file {} already existing.", ContentUtil.replaceBlank(fileName));
                    }
                    FileAttribute<Set<PosixFilePermission>> attr = Utils.getDefaultFileAttribute(f, true);
                    EnumSet<StandardOpenOption> options = EnumSet.of(StandardOpenOption.CREATE,
                            StandardOpenOption.WRITE);
                    Files.newByteChannel(f.toPath(), options, attr).close();

                    try (OutputStream out = Files.newOutputStream(f.toPath())) {
                        // JarInputStream.read returns -1 at the end of the current entry, so this
                        // loop copies exactly one entry, byte by byte.
                        int b = in.read();
                        while (-1 != b) {
                            out.write(b);
                            b = in.read();
                        }
                    } catch (IOException e) {
                        LOG.error("Failed to unzip jar {}", ContentUtil.replaceBlank(fileName));
                        throw e;
                    }
                }
                jarEntry = in.getNextJarEntry();
            }
        } catch (FileNotFoundException e) {
            // Only a missing or unopenable jar is handled here, and the method then returns
            // normally; other IOExceptions propagate.
            LOG.warn("Invalid file");
        }

    }

    /**
     * Canonical paths resolve "..", "." and symbolic links before the prefix test. The appended
     * separator stops a sibling that shares the prefix from passing: base "/out" rejects
     * "/outside/x" because it does not start with "/out/". The base itself is accepted.
     */
    private static boolean isWithinDirectory(File baseDir, File f) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String path = f.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return path.equals(basePath) || path.startsWith(prefix);
    }

    /**
     * Merges the children of parentPath into parentPath/fileName. With no children nothing
     * happens. A single child is renamed unchanged. With several, each child's non-empty lines are
     * written in listing order. An IOException during the merge is logged and thrown, and the
     * children are then kept.
     */
    public static void combineFiles(Configuration conf, String parentPath, String fileName, boolean delete)
            throws IOException {
        // An empty path is only logged; the caller gets no exception.
        if (ContentUtil.isEmptyString(parentPath)) {
            LOG.error("Parent path can not be null.");
            return;
        }

        Path parent = new Path(parentPath);
        // The file system is chosen by the path's scheme, or the configured default when it has
        // none.
        FileSystem fs = parent.getFileSystem(conf);

        if (null == fs) {
            return;
        } else if (!fs.exists(parent)) {
            LOG.error("The path {} is not exist.", ContentUtil.replaceBlank(parentPath));
            return;
        }

        FileStatus[] children = fs.listStatus(parent);
        if (1 == children.length) {

            // The child's scheme and authority are stripped, and the rename then stays within the
            // same file system.
            File file = FileUtils.getFile(Path.getPathWithoutSchemeAndAuthority(children[0].getPath()).toString());
            fs.rename(new Path(file.toString()), new Path(parentPath, fileName));

        } else if (1 < children.length) {
            OutputStream out = null;
            BufferedReader in = null;
            FSDataInputStream fileIn = null;
            List<String> lines = new ArrayList<String>(16);

            try {
                // Overwrite is true, so an existing parentPath/fileName is replaced.
                out = fs.create(new Path(parentPath, fileName), true, BUFFER_SIZE);

                for (int i = 0; i < children.length; i++) {
                    fileIn = fs.open(children[i].getPath());

                    in = new BufferedReader(new InputStreamReader(fileIn, "UTF-8"));
                    // The same lines list is passed for every child, so one batch can hold lines
                    // from several files.
                    writeTo(out, in, lines);
                    IOUtils.closeQuietly(in);
                }
                // A null content makes writeFile flush the lines still buffered.
                writeFile(lines, null, out);
                if (!delete) {
                    // The finally block still closes the streams on this return; the file system
                    // is shared and stays open.
                    return;
                }

                for (int i = 0; i < children.length; i++) {
                    // Recursive delete also removes children that are directories.
                    fs.delete(children[i].getPath(), true);
                }
            } catch (IOException e) {
                LOG.error("out.write error while combining files in path {}", ContentUtil.replaceBlank(parentPath));
                throw e;
            } finally {
                // The reader from the last child is closed a second time here; closeQuietly
                // tolerates this.
                IOUtils.closeQuietly(out, in, fileIn);
            }
        }

    }

    /**
     * Passes each line of in to writeFile. LineIterator strips line terminators, so an empty line
     * is dropped but a line of spaces is kept.
     */
    private static void writeTo(OutputStream out, BufferedReader in, List<String> lines) throws IOException {

        LineIterator lineIterator = new LineIterator(in);
        while (lineIterator.hasNext()) {
            String line = lineIterator.next();
            if (line.length() == 0) {
                continue;
            }
            writeFile(lines, line, out);
        }
    }

    /**
     * Adds content to lines. The buffer is written and cleared once it holds BADLINE_FLUSH_COUNT
     * lines, or when content is null, which adds nothing and only flushes. Each line gets the
     * platform line separator. A write failure is logged and thrown.
     */
    private static void writeFile(List<String> lines, String content, OutputStream out) throws IOException {

        if (null != content) {
            lines.add(content);
        }
        if (lines.size() >= BADLINE_FLUSH_COUNT || null == content) {
            try {
                for (String line : lines) {
                    // Bytes.toBytes encodes UTF-8. For 10000 lines the batches hold 4096 and 4096
                    // lines, and the final null call writes the remaining 1808.
                    byte[] b = Bytes.toBytes(line + System.getProperty("line.separator"));
                    out.write(b, 0, b.length);
                }
            } catch (IOException e) {
                LOG.error("out.write error while writing file into HDFS.");
                throw e;
            }
            // The list is cleared only after the whole batch is written; after a failure it keeps
            // its contents.
            lines.clear();
        }
    }
}
