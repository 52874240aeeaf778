/*
 * Holds a named configuration entry with its list of search authority items. The name and value
 * can only be written here, while the item list has both a setter and a getter.
 */
package unnamed;

import com.huawei.nb.database.bean.SearchAuthorityItem;

import java.util.List;

/**
 * 权限配置类
 *
 */
public class AuthorityConfig {
    private String configName;

    private String configValue;

    private List<SearchAuthorityItem> authorityItems;

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public List<SearchAuthorityItem> getAuthorityItems() {
        return authorityItems;
    }

    public void setAuthorityItems(List<SearchAuthorityItem> authorityItems) {
        this.authorityItems = authorityItems;
    }
}
