package unnamed;

/**
 *
 * 搜索公共配置
 *
 */
public class SearchCommonConfigResponse extends BaseResponse {
}
