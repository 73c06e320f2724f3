package debug;

/**
 * Debug-log switch of this build; off.
 */
public class DebugConfig {
    public static final boolean enabled = false;
}
