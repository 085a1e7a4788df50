/*
 * Stand-in for the vendor secondary-index client: the value types an index column may have.
 */
package org.apache.hadoop.hbase.hindex.protobuf.generated;

public final class HIndexProtos {
    private HIndexProtos() {
    }

    public static final class ColumnQualifier {
        private ColumnQualifier() {
        }

        public enum ValueType {
            STRING, INT, FLOAT, LONG, DOUBLE, SHORT, BYTE, CHAR
        }
    }
}
