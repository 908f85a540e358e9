package unnamed;

/**
 * The patch configuration, read with Gson from the patch zip's JSON. A field missing there stays
 * null, or 0 for targetJavaVersion.
 */
public final class PatchConfig {
    public int targetJavaVersion;
    public String encoding;
    public Decompiler decompiler;
    public ExtraLibraries extraLibraries;

    public static final class Decompiler {
        public Settings settings;
    }

    public static final class Settings {
        /** Maven coordinates, e.g. "org.vineflower:vineflower:1.11.2". */
        public String[] libraries;
        public String[] args;
    }

    public static final class ExtraLibraries {
        /** group:artifact:version[:classifier] from Maven Central, for compiling only. */
        public String[] coordinates;
    }
}
