/*
 * Implements the reverse expression function, which returns the characters of the data's string
 * form in reverse order. Example: "abc" gives "cba".
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;

import javax.el.ELException;

/**
 * use StringBuilder.reverse() to reverse data
 */
public class Reverse extends PluginMethodBase {
  private static final String NAME = "reverse";

  private static final int PARAM_NUM = 1;

  /**
   * This single builder is static, so it is shared by every instance and every call.
   */
  private static StringBuilder sb = new StringBuilder();

  public Reverse() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    if (PARAM_NUM != fetchParam.size()) {
      // This throws javax.el.ELException, not the ElException type used by the other functions.
      throw new ELException("Wrong params number : " + fetchParam.size() + "! Must like this : "
          + "reverse(data)");
    }

    // The builder is cleared first so text left over from the previous call is not reversed along
    // with the new data.
    sb.delete(0, sb.length());
    sb.append(fetchParam.get(0));
    return sb.reverse().toString();
  }

}
