/*
 * Response type that adds one SysParamRes config payload to BaseResponse's fields.
 */
package unnamed;

public class ConfigHolder extends BaseResponse {
    private SysParamRes config;

    public SysParamRes getConfig() {
        return config;
    }

    public void setConfig(SysParamRes config) {
        this.config = config;
    }
}
