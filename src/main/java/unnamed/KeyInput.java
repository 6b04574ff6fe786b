package unnamed;

/**
 * Hands a link to the platform.
 */
public final class KeyInput {
    // 2 when the MIDlet must exit before the platform can open the link, 1 when it opens it, 0 on
    // failure
    public static int open(String url) {
        try {
            return GameCanvas.midlet.platformRequest(url) ? 2 : 1;
        } catch (Exception e) {
            // Any exception the platform raises for the link gives 0.
            return 0;
        }
    }
}
