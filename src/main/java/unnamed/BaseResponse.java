/*
 * Carries the return code and description of an HTTP response. SearchCommonConfigResponse extends
 * it without adding fields.
 */
package unnamed;

/**
 * HTTP返回数据结构体的基类。
 */
public class BaseResponse {
    private int rtnCode;

    private String rtnDesc;

    public int getRtnCode() {
        return rtnCode;
    }

    public void setRtnCode(int rtnCode) {
        this.rtnCode = rtnCode;
    }

    public String getRtnDesc() {
        return rtnDesc;
    }

    public void setRtnDesc(String rtnDesc) {
        this.rtnDesc = rtnDesc;
    }
}
