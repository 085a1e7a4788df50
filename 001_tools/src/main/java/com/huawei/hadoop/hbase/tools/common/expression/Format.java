/*
 * Implements the format expression function, which renders a numeric value through a DecimalFormat
 * pattern. A bad pattern raises an expression error, while non-numeric data raises
 * BadlinesException so the input line is treated as bad.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import com.huawei.hadoop.hbase.tools.bulkload.BadlinesException;

import java.text.DecimalFormat;
import java.util.List;

import org.nutz.el.ElException;

/**
 * decimal format
 */
public class Format extends PluginMethodBase {
  private static final String NAME = "format";

  private static final int PARAM_NUM = 2;

  public Format() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    if (PARAM_NUM != fetchParam.size()) {
      throw new ElException("Wrong params number : " + fetchParam.size() + "! Must like this : "
          + "format(data,\"0.000\")");
    }

    DecimalFormat df = new DecimalFormat();
    try {
      // The pattern is applied before the type check, so a malformed pattern fails first even when
      // the data is also wrong.
      df.applyPattern(String.valueOf(fetchParam.get(1)));
      // The data must be a Number, else the line is bad. Example: 3.14159 with "0.000" gives
      // "3.142".
      if (!(fetchParam.get(0) instanceof Number)) {
        throw new NumberFormatException();
      }
      return df.format(fetchParam.get(0));
    } catch (NumberFormatException e) {
      // NumberFormatException extends IllegalArgumentException, so this catch has to come before
      // the broader one below.
      throw new BadlinesException("Wrong params, data must be number.");
      // if param is not legal
    } catch (IllegalArgumentException iae) {
      // This is reached when applyPattern rejects the pattern.
      throw new ElException("Wrong params[" + fetchParam.get(1) + ']');
    }
  }

}
