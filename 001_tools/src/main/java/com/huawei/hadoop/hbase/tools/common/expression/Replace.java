/*
 * Implements the replace expression function, which calls String.replaceAll on the string form of
 * the data. The second parameter is a regular expression, and the third is a replacement string in
 * which $ group references apply.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;
import java.util.regex.PatternSyntaxException;

import org.nutz.el.ElException;

public class Replace extends PluginMethodBase {
  private static final String NAME = "replace";

  private static final int PARAM_NUM = 3;

  public Replace() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    if (PARAM_NUM != fetchParam.size()) {
      throw new ElException("Wrong params number : " + fetchParam.size() + "! Must like this : "
          + "replace(data,\"--\",\" \")");
    }

    try {
      // Example: replace("a--b", "--", " ") gives "a b". A null data value becomes the text "null"
      // before the replacement.
      return String.valueOf(fetchParam.get(0)).replaceAll(
          String.valueOf(fetchParam.get(1)),
          String.valueOf(fetchParam.get(2)));
    } catch (PatternSyntaxException pse) {
      throw new ElException("Wrong params for replace [" + fetchParam.get(1) + ']');
    }
  }
}
