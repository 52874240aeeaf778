package unnamed;

import java.util.Map;
import java.util.Set;

/**
 * An element holding named member elements.
 */
public final class ObjectElement extends Element {
    /**
     * An ordered map keeps members in insertion order, which entrySet exposes.
     */
    private final OrderedMap<String, Element> members = new OrderedMap<>();

    /**
     * Stores a member. A null value is stored as the null element.
     */
    public void put(String name, Element element) {
        // Null is replaced by NullElement.INSTANCE, so members never holds a Java null and
        // equality treats both the same.
        if (element == null) {
            element = NullElement.INSTANCE;
        }
        members.put(name, element);
    }

    /**
     * Returns the entrySet of the members.
     */
    public Set<Map.Entry<String, Element>> entrySet() {
        return members.entrySet();
    }

    /*
     * 'equals' and 'hashCode' are delegated to the members map.
     */

    @Override
    public boolean equals(Object object) {
        // Equality depends only on the members map, not on any state of Element.
        return object == this || object instanceof ObjectElement && ((ObjectElement) object).members.equals(members);
    }

    @Override
    public int hashCode() {
        return members.hashCode();
    }
}
