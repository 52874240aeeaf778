package unnamed;

/**
 * One column of a table: its name, its Java type name (Integer, Long, String, Boolean, ...), and
 * whether it is the primary key or must not be null.
 */
public class ColumnDefinition {
    /**
     * All fields are final and there are no setters, so a definition never changes after
     * construction.
     */
    private final String name;
    private final String type;
    private final boolean primaryKey;
    private final boolean notNull;

    /**
     * This constructor always sets notNull to false.
     */
    public ColumnDefinition(String name, String type, boolean primaryKey) {
        this(name, type, primaryKey, false);
    }

    public ColumnDefinition(String name, String type, boolean primaryKey, boolean notNull) {
        this.name = name;
        this.type = type;
        this.primaryKey = primaryKey;
        this.notNull = notNull;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public boolean isPrimaryKey() {
        return primaryKey;
    }

    public boolean isNotNull() {
        return notNull;
    }
}
