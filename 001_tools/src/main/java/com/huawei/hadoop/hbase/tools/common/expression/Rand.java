package com.huawei.hadoop.hbase.tools.common.expression;

import java.security.SecureRandom;
import java.util.List;

import org.nutz.el.ElException;

/**
 * get random value less than param
 */
public class Rand extends PluginMethodBase {
  private static final String NAME = "rand";

  private static final int PARAM_NUM = 1;

  public Rand() {
    super(NAME);
  }

  @Override
  public Object actualRun(List<Object> fetchParam) {
    // if not specified max value or specified, do the random
    if (PARAM_NUM == fetchParam.size()) {
      try {
        return new SecureRandom().nextInt(((Integer) fetchParam.get(0)).intValue());
      } catch (Throwable e) {
        throw new ElException("Wrong params for rand [" + fetchParam.get(0)
            + "], index must be number.");
      }
    } else {
      return new SecureRandom().nextInt();
    }
  }
}
