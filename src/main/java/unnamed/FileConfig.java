package unnamed;

/**
 * Where a file of the cloud's system parameters is saved: its name, suffix and folder under the
 * search service's data folder.
 */
public class FileConfig {
    private final String name;

    private final String suffix;

    private final String dir;

    /**
     * Values are stored as given; nothing here checks them or joins them into a path.
     */
    public FileConfig(String name, String suffix, String dir) {
        this.name = name;
        this.suffix = suffix;
        this.dir = dir;
    }

    public String getName() {
        return name;
    }

    public String getSuffix() {
        return suffix;
    }

    public String getDir() {
        return dir;
    }
}
