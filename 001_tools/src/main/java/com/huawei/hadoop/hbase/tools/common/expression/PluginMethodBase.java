/*
 * Shared base for the expression functions: it registers a function under its name and passes each
 * call on to actualRun.
 */
package com.huawei.hadoop.hbase.tools.common.expression;

import java.util.List;

import org.nutz.el.opt.RunMethod;
import org.nutz.plugin.Plugin;

public abstract class PluginMethodBase implements RunMethod, Plugin {

  private String name;

  public PluginMethodBase(String name) {
    this.name = name;
  }

  @Override
  public boolean canWork() {
    // Each plugin always reports that it can work.
    return true;
  }

  @Override
  public String fetchSelf() {
    // The returned name is the function name used inside expressions.
    return name;
  }

  @Override
  public Object run(List<Object> fetchParam) {
    return actualRun(fetchParam);
  }

  public abstract Object actualRun(List<Object> fetchParam);

}
