package debug;

/**
 * Debug-log switches of this build, read under four names; all off.
 */
public class DebugConfig {
    public static final boolean enabled = false;
    public static final boolean logEnabled = false;
    public static final boolean debug = false;
    public static final boolean DEBUG = false;
}
