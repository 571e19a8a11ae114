package sound;

/**
 * Class checks whether (Java ME) media supported by device or not.
 */
public final class MediaSupport {
    /**
     * Method checks for (Java ME) media support.
     *
     * @return <code>true</code> if supported
     */
    public static final boolean isMediaSupported() {
        try {
            // Loading the class by name checks for the media API without a hard link to it, so
            // devices without it do not fail to load this class.
            Class.forName("javax.microedition.media.Player");
            System.gc();
        } catch (Exception e) {
            return false;
        }
        return true;
    }
}
