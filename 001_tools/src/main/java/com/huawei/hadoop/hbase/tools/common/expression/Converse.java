/*
 * Implements the converse expression function, which re-formats a date string from one
 * SimpleDateFormat pattern into another. Parameter 0 is the data, 1 is its current pattern and 2
 * is the output pattern. A malformed pattern is an expression error, while data that does not fit
 * the pattern marks the input line as bad.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import com.huawei.hadoop.hbase.tools.bulkload.BadlinesException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.nutz.el.ElException;

/**
 * change format of date string
 */
public class Converse extends PluginMethodBase {
  private static final String NAME = "converse";

  private static final int PARAM_NUM = 3;

  public Converse() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    if (PARAM_NUM != fetchParam.size()) {
      throw new ElException(
          "Wrong params number : " + fetchParam.size() + "! Must like this : "
              + "converse(data,\"yyyy-MM-dd\",\"yyyyMMdd\")");
    }

    // New formatters are built on every call, so no formatter state is shared between calls.
    SimpleDateFormat preSdf = new SimpleDateFormat();
    SimpleDateFormat nextSdf = new SimpleDateFormat();

    try {
      // check if the data is match the format
      preSdf.applyPattern(String.valueOf(fetchParam.get(1)));
      nextSdf.applyPattern(String.valueOf(fetchParam.get(2)));
      // The data is parsed with the first pattern into a Date, which is then written out with the
      // second pattern.
      return nextSdf.format(preSdf.parse(String.valueOf(fetchParam.get(0))));
    } catch (IllegalArgumentException ill) {
      // applyPattern throws IllegalArgumentException when a pattern is malformed.
      throw new ElException("Illegal converse format.");
    } catch (ParseException e) {
      // BadlinesException is thrown here, unlike the ElException above.
      throw new BadlinesException("Data is not match the specified converse format.");
    }
  }
}
