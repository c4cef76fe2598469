package unnamed;

/**
 * The options a secure store is opened with: its preferences file, the prefix of its entries and
 * whether a failed migration deletes everything.
 */
public class StorageOptions {
    public final String name;
    public final String prefix;
    public final boolean resetOnError;

    public StorageOptions(String name, String prefix, boolean resetOnError) {
        this.name = name;
        this.prefix = prefix;
        this.resetOnError = resetOnError;
    }

    public String preferencesName() {
        return name;
    }
}
