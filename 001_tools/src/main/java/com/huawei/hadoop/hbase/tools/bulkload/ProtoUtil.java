/*
 * Reads the XML file named on the command line and, for each composite qualifier under
 * /configuration/import, has ProtoHandler create a proto for that composite's columns.
 * GenericOptionsParser first moves -D options into the configuration that ProtoHandler receives.
 * Each error ends in usage, which always throws, so main stops at the first one.
 */
package com.huawei.hadoop.hbase.tools.bulkload;

import com.huawei.hadoop.hbase.tools.common.protobuf.ProtoHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * A Proto util for create proto java.<br>
 */
public class ProtoUtil {

    private static final Log LOG = LogFactory.getLog(ProtoUtil.class);

    private static final String NAME = "ProtoUtil";

    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Set by main to the parsed XML and read right after.
     */
    private static Document document = null;

    /**
     * Prints usage with an optional error message and throws.<br>
     *
     * @param errorMsg Error message. Can be null.
     * @throws IOException always, carrying the usage text
     */
    public static void usage(final String errorMsg) throws IOException {
        if (errorMsg != null && errorMsg.length() > 0) {
            System.err.println("ERROR: " + errorMsg);
        }

        String usage =
                "Usage: " + NAME + " <xmlfile>" + SEPARATOR + "Create the jar which can combine/apart the specified " +
                        "columns by XML." + SEPARATOR + SEPARATOR +
                        "You can define the directory of jar file,pass the option:" + SEPARATOR + "-D" +
                        "hbase.composite.jar.path" + "=\"/path/\"" + SEPARATOR + "And define the name" +
                        " of jar file,pass the option:" + SEPARATOR +
                        "-D" + "hbase.composite.jar.name" + "=\"jarName\"" + SEPARATOR;

        System.err.println(usage);
        // Throwing lets callers rely on usage never returning; main therefore never reads
        // otherArgs[0] when the count is wrong.
        throw new IOException(usage);
    }

    /**
     * Main entry point.
     *
     * @param args The command line parameters.
     * @throws Exception When running the job fails.
     */
    public static void main(String[] args) throws Exception {

        Configuration conf = HBaseConfiguration.create();
        String[] otherArgs = new GenericOptionsParser(conf, args).getRemainingArgs();

        if (1 != otherArgs.length) {
            usage("Wrong number of arguments: " + otherArgs.length);
        }

        File file = FileUtils.getFile(otherArgs[0]);

        SAXReader reader = new SAXReader();
        try {
            // Disallowing a DOCTYPE makes the reader reject documents that declare a DTD, so no
            // external entities are resolved.
            reader.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = reader.read(file);
        } catch (DocumentException e) {
            usage("Fail to read XML file.");
        }

        List<Node> roots = document.selectNodes("/configuration/import");
        ProtoHandler handler = new ProtoHandler(conf);

        for (Node root : roots) {
            List<Node> composites = XMLUtil.getElements(root, "qualifiers/composite");
            if (0 < composites.size()) {
                // allColumn and allType are parallel lists for this import; a column's type is
                // found by the position of its name.
                List<String> allColumn = XMLUtil.getValues(root, "columns/column");
                List<String> allType = XMLUtil.getAttributes(root, "columns/column", "type");

                for (Node composite : composites) {
                    List<String> types = new ArrayList<String>(16);
                    List<String> columns = XMLUtil.getValues(composite, "columns/column");

                    for (String column : columns) {
                        // For example, columns a (int) and b (string) with a composite over [b]
                        // give types [string]. A name missing from the import's columns yields
                        // index -1, and get then throws IndexOutOfBoundsException.
                        types.add(allType.get(allColumn.indexOf(column)));
                    }

                    // Only the first qualifier element is used; its class attribute names the
                    // class to create.
                    Node qual = XMLUtil.getElements(composite, "qualifier").get(0);
                    String className = ((Element)qual).attribute("class").getValue();

                    // types and columns are passed in the order the composite lists its columns.
                    boolean ret = handler.createCompositeProto(types, columns, className);
                    if (!ret) {
                        usage("Fail to create proto file.");
                    }
                }
            }
        }

    }
}
