/*
 * Checked exception that carries only a message.
 */
package kidl.player.is.audioinfo.mp3;

public class ID3v2Exception extends Exception {
    private static final long serialVersionUID = 1L;

    public ID3v2Exception(String message) {
        super(message);
    }
}
