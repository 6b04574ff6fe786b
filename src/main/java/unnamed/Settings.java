package unnamed;

/**
 * Holds only static switches. skipStartupCheck defaults to false, so the start-up check runs.
 */
public final class Settings {
    // true skips the community start-up check and shows the welcome screen at once
    public static boolean skipStartupCheck;
}
