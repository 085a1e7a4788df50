/*
 * Stand-in for the vendor secondary-index client's output format: it writes the data rows and
 * the index rows as HFiles, as HFileOutputFormat2 does.
 */
package org.apache.hadoop.hbase.hindex.mapreduce;

import org.apache.hadoop.hbase.mapreduce.HFileOutputFormat2;

public class HIndexHFileOutputFormat2 extends HFileOutputFormat2 {
}
