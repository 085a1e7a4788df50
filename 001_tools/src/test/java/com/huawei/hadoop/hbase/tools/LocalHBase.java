package com.huawei.hadoop.hbase.tools;

import java.io.File;
import java.nio.file.Files;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.LocalHBaseCluster;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.ColumnFamilyDescriptorBuilder;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.TableDescriptorBuilder;
import org.apache.hadoop.hbase.tool.LoadIncrementalHFiles;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.hbase.zookeeper.MiniZooKeeperCluster;

/**
 * One local HBase (ZooKeeper, a master and a region server on the local file system) for all tests
 * of a run. The test hbase-site.xml reads its folder and ZooKeeper port from system properties, so
 * HBaseConfiguration.create(), as the tools' main methods call it, reaches this HBase.
 */
public final class LocalHBase {
    private static Connection connection;

    private LocalHBase() {
    }

    public static synchronized Connection connection() throws Exception {
        if (null == connection) {
            File dir = Files.createTempDirectory("hbase-test").toFile();
            System.setProperty("test.hbase.dir", dir.getPath());
            MiniZooKeeperCluster zk = new MiniZooKeeperCluster(HBaseConfiguration.create());
            System.setProperty("test.hbase.zk.port", String.valueOf(zk.startup(new File(dir, "zk"))));
            LocalHBaseCluster cluster = new LocalHBaseCluster(HBaseConfiguration.create(), 1, 1);
            cluster.startup();
            while (null == cluster.getActiveMaster() || !cluster.getActiveMaster().isInitialized()) {
                Thread.sleep(200);
            }
            connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    cluster.shutdown();
                    cluster.join();
                    zk.shutdown();
                } catch (Exception e) {
                    // the JVM ends anyway
                }
            }));
        }
        return connection;
    }

    public static Configuration conf() throws Exception {
        connection();
        return HBaseConfiguration.create();
    }

    /** Creates (or re-creates) a table with the given split key (none when null) and families. */
    public static TableName createTable(String name, String splitKey, String... families) throws Exception {
        TableName table = TableName.valueOf(name);
        try (Admin admin = connection().getAdmin()) {
            if (admin.tableExists(table)) {
                admin.disableTable(table);
                admin.deleteTable(table);
            }
            TableDescriptorBuilder builder = TableDescriptorBuilder.newBuilder(table);
            for (String family : families) {
                builder.setColumnFamily(ColumnFamilyDescriptorBuilder.of(family));
            }
            if (null == splitKey) {
                admin.createTable(builder.build());
            } else {
                admin.createTable(builder.build(), new byte[][] {Bytes.toBytes(splitKey)});
            }
        }
        return table;
    }

    /** Loads the HFiles of a tool's output into the table, as a user does with LoadIncrementalHFiles. */
    public static void load(String hfileDir, TableName table) throws Exception {
        if (0 != new LoadIncrementalHFiles(conf()).run(new String[] {hfileDir, table.getNameAsString()})) {
            throw new IllegalStateException("LoadIncrementalHFiles failed for " + hfileDir);
        }
    }
}
