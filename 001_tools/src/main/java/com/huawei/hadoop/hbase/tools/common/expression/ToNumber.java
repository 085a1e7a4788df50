/*
 * Implements the to_number expression function, which parses the data's string form as a Long.
 * Text that does not parse marks the input line as bad.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import com.huawei.hadoop.hbase.tools.bulkload.BadlinesException;

import java.util.List;

import org.nutz.el.ElException;

/**
 * string to Long number
 */
public class ToNumber extends PluginMethodBase {
  private static final String NAME = "to_number";

  private static final int PARAM_NUM = 1;

  public ToNumber() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    if (PARAM_NUM != fetchParam.size()) {
      throw new ElException("Wrong params number : " + fetchParam.size() + "! Must like this : "
          + "to_number(data)");
    }

    try {
      // Example: "42" gives 42L. "4.2", " 42", and values beyond the Long range throw
      // NumberFormatException.
      return Long.valueOf(String.valueOf(fetchParam.get(0)));
    } catch (NumberFormatException e) {
      throw new BadlinesException("Wrong paramsfor ToNumber ["
          + fetchParam.get(0) + "]. Data must be number.");
    }
  }

}
