/*
 * Holds one tag and an ordered list of items that starts with one item, and can render the items
 * as one comma-separated string.
 */
package unnamed;

import java.util.LinkedList;
import java.util.List;

public class TagList {
    private final List<String> items = new LinkedList<>();
    private String tag;

    public TagList(String item, String tag) {
        this.items.add(item);
        this.tag = tag;
    }

    public List<String> getItems() {
        return this.items;
    }

    public String joinItems() {
        StringBuilder sb = new StringBuilder();
        for (String item : this.items) {
            sb.append(item);
            sb.append(",");
        }
        // Drops the trailing comma, so items a and b build "a,b," and become "a,b"; with no items
        // the result is "".
        if (this.items.size() > 0) {
            sb = new StringBuilder(sb.substring(0, sb.length() - 1));
        }
        return sb.toString();
    }

    public void addItem(String item) {
        this.items.add(item);
    }

    public String getTag() {
        return this.tag;
    }
}
