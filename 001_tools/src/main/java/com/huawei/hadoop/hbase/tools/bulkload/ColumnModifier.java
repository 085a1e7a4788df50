package com.huawei.hadoop.hbase.tools.bulkload;

import java.util.Arrays;
import java.util.Optional;

import org.apache.hadoop.hbase.filter.CompareFilter;

/**
 * An enumeration to represent the column order. Currently supports: 
 * <ol>
 * <li>SORT_DESC - sort values in descending order
 * </ol>
 */
public enum ColumnModifier
{
  /**
   * Sort values in descending order.
   */
  SORT_DESC(1) {
    
      @Override
    public byte[] apply(final byte[] src, final int srcOffset,
        final byte[] dest, final int dstOffset, final int length) {
      // dest must hold at least dstOffset + length bytes. src and dest may be the same array at
      // the same offset, since each byte is read before it is written.
      for (int i = 0; i < length; i++)
      {
        dest[dstOffset+i] = apply(src[srcOffset+i]);
      }
      return dest;
    }

      public byte apply(final byte b) {
      // Flipping all eight bits reverses unsigned byte order, e.g. 0x01 becomes 0xFE and 0xFE
      // becomes 0x01. Applying it twice restores the input.
      return (byte) (b ^ 0xFF);
    }

      public CompareFilter.CompareOp transform(CompareFilter.CompareOp op) {
      CompareFilter.CompareOp compareOp = null;
      // Stored bytes are inverted, so a range comparison against them must flip direction while
      // EQUAL stays as is. Any other operator, such as NOT_EQUAL, throws, and a null op throws
      // NullPointerException.
      switch (op) {
        case EQUAL:
          compareOp = op;
          break;
        case GREATER:
          compareOp = CompareFilter.CompareOp.LESS;
          break;
        case GREATER_OR_EQUAL:
          compareOp = CompareFilter.CompareOp.LESS_OR_EQUAL;
          break;
        case LESS: 
          compareOp = CompareFilter.CompareOp.GREATER;
          break;
        case LESS_OR_EQUAL:
          compareOp = CompareFilter.CompareOp.GREATER_OR_EQUAL;
          break;
        default:
          throw new IllegalArgumentException("Illegal operator: " + op);
      }
      return compareOp;
    }

      public byte[] apply(final byte[] src, final int srcOffset, final int length) {
      // Returns a new array of exactly length bytes and leaves src unchanged.
      return apply(src, srcOffset, new byte[length], 0, length);
    }
  };
  
  private static final String DESCENDING = "DESC";
  
  private final int serializationId;

  ColumnModifier(int serializationId) {
    this.serializationId = serializationId;
  }
  
  /**
   * @param modifier
   *            DDL representation of the column modifier
   * @return corresponding {@link ColumnModifier} or null if modifier is not modifying
   */
  public static ColumnModifier fromDDLValue(String modifier) {
    // Matching ignores case. Any other text, including null, yields no modifier.
    if (DESCENDING.equalsIgnoreCase(modifier)) {
		return ColumnModifier.fromSystemValue(1);
	}
    return null;
  }
  
  /**
   * @param serializedValue
   *            serialization id of the column modifier
   * @return corresponding {@link ColumnModifier}. Null if no column modifiers
   *         with matching id
   */
  public static ColumnModifier fromSystemValue(int serializedValue) {
    // Linear search over the constants. An unknown id, including 0, gives null.
    Optional<ColumnModifier> columnModifier =
        Arrays.stream(ColumnModifier.values())
            .filter(mod -> mod.serializationId == serializedValue)
            .findFirst();
    return columnModifier.orElse(null);
  }
  
  /**
   * @param columnModifier
   *            {@link ColumnModifier} instance
   * @return serialization id
   */
  public static int toSystemValue(ColumnModifier columnModifier) {
    // 0 stands for no modifier, and fromSystemValue maps it back to null because no constant uses
    // it.
    if (columnModifier == null) {
      return 0;
    }
    return columnModifier.getSerializationId();
  }

  /** Returns a serialized value that identifies this column modifier */
  public int getSerializationId() {
    return serializationId;
  }
  
  /**
   * Apply the modifier to a set of bytes.
   * @param src the bytes to write from
   * @param offset the offset in the bytes to start from
   * @param length the number of bytes to write
   * @return the bytes indicated
   */
  public abstract byte[] apply(byte[] src, int offset, int length);

  /**
   * Apply the modifier to a set of bytes, and store the modified bytes in
   * dest.
   * @param src the bytes to write from
   * @param srcOffset the offset in the bytes to start from
   * @param dest the bytes to write to
   * @param dstOffset the offset in dest
   * @param length the number of bytes to write
   * @return dest
   */
  public abstract byte[] apply(byte[] src, int srcOffset, byte[] dest, int dstOffset, int length);  
  
  /**
   * Apply the modifier to a single byte
   * @param b the byte to modify
   * @return the modified byte
   */
  public abstract byte apply(byte b);

  /**
   * Apply the modifier to a CompareOp, modifying it to match the new order
   * @param op CompareOp to modify
   * @return inverted CompareOp
   */
  public abstract CompareFilter.CompareOp transform(CompareFilter.CompareOp op);
}
