package unnamed;

/**
 * Represents a JSON null value. A shared instance is available as {@link #instance}.
 */
public final class JsonNull extends JsonElement {

    public static final JsonNull instance = new JsonNull();

    @Deprecated
    public JsonNull() {}

    /**
     * Every JsonNull has the same hash and is equal to every other, since the deprecated
     * constructor can create more than the shared instance.
     */
    @Override public int hashCode() {
        return JsonNull.class.hashCode();
    }

    @Override public boolean equals(Object obj) {
        return this == obj || obj instanceof JsonNull;
    }
}
