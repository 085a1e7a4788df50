package com.huawei.hadoop.hbase.tools.common.expression;

/**
 * A row key as the expressions see it: they call substring(begin, end) on it.
 */
public class CustomStringHandler {
  private final String value;

  public CustomStringHandler(String value) {
    this.value = value;
  }

  public String substring(int begin, int end) {
    return value.substring(begin, end);
  }
}
