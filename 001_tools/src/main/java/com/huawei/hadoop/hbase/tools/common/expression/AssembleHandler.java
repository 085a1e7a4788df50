/*
 * Rewrites a formula so that each listed column name, matched as a whole word, becomes PREFIXDATA
 * followed by that column's zero-based position taken from the one-based indexs list. The columns,
 * types and indexs lists are read in step by position. Callers may pass lists that collect the
 * positions, replacement names and types of the columns found in the formula.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import com.huawei.hadoop.hbase.tools.bulkload.ContentUtil;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * handler to change ${column} into PREFIXDATA${index}
 */
public class AssembleHandler {
  public static final String PREFIX = "PREFIXDATA";

  private static final Log LOG = LogFactory.getLog(AssembleHandler.class);

  public String assemble(String formula, List<String> columns, List<String> types, List<String> indexs) {
    return assemble(formula, columns, types, indexs, null, null, null);
  }

  /**
   * Example: columns [a, b] with indexs ["2", "1"] turn "a+b" into "PREFIXDATA1+PREFIXDATA0". It
   * returns null on an empty formula or on any null or empty input list.
   */
  public String assemble(String formula, List<String> columns, List<String> types, List<String> indexs, List<String> typeList, List<Integer> index, List<String> replacer) {
    if (ContentUtil.isEmptyString(formula) || ContentUtil.isNullList(columns)
        || ContentUtil.isNullList(types) || ContentUtil.isNullList(indexs)) {
      return null;
    }

    for (int i = 0; i < columns.size(); i++) {
      String col = columns.get(i);
      if (formula.contains(col)) {
        // The indexs entries are one-based strings; a non-numeric entry throws
        // NumberFormatException.
        int pos = Integer.valueOf(indexs.get(i)) - 1;
        // Quoting keeps regex characters in a name literal, and the word boundaries leave "ab"
        // untouched when replacing "a".
        formula = formula.replaceAll("\\b" + Pattern.quote(columns.get(i)) + "\\b",
            Matcher.quoteReplacement(PREFIX + pos));
        // Positions and names are recorded only when both collector lists are supplied.
        if (null != index && null != replacer) {
          index.add(pos);
          replacer.add(PREFIX + pos);
        }
        if (null != typeList) {
          typeList.add(types.get(i));
        }
      }
    }

    if (LOG.isDebugEnabled()) {
      LOG.debug("Rowkey expression after assemble : " + formula);
    }

    return formula;
  }
}
