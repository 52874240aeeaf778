/*
 * Wraps the parsed list of SysParam entries. The list stays null when the response has no sysParam
 * array.
 */
package unnamed;

import java.util.List;

/**
 * 公共配置响应类
 *
 */
public class SysParamRes {
  private List<SysParam> sysParams;

  public List<SysParam> getSysParams() {
    return sysParams;
  }

  public void setSysParams(List<SysParam> sysParams) {
    this.sysParams = sysParams;
  }
}
