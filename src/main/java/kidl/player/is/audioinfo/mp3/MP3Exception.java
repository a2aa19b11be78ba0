package kidl.player.is.audioinfo.mp3;

/**
 * Signals an error with a multimedia file stream.
 */
public class MP3Exception extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps only the message; no underlying cause is attached.
     */
    public MP3Exception(String message) {
        super(message);
    }
}
