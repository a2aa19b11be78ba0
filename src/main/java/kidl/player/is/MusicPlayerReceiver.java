/*
 * Maps incoming broadcasts onto the shared VKPlayer instance. Hardware media-button intents are
 * decoded from their KeyEvent extra, and only key-down events act, so each press triggers once.
 * The app's own player actions and the audio-becoming-noisy broadcast map directly to play, pause,
 * next, previous or close.
 */
package kidl.player.is;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import kidl.player.is.api.VKPlayer;

public class MusicPlayerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            if (intent.getExtras() != null) {
                KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(Intent.EXTRA_KEY_EVENT);
                // Each press delivers both ACTION_DOWN and ACTION_UP; acting on both would toggle
                // play and pause twice.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Key codes not listed fall through with no effect.
                    switch (keyEvent.getKeyCode()) {
                        // Headset hook and play/pause both share the single toggle below.
                        case KeyEvent.KEYCODE_HEADSETHOOK:
                        case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                            // STATUS_PAUSE leads to play, and every other status leads to pause.
                            if (VKPlayer.getInstance().status == VKPlayer.STATUS_PAUSE) {
                                VKPlayer.getInstance().play();
                            } else {
                                VKPlayer.getInstance().pause();
                            }
                            break;
                        case KeyEvent.KEYCODE_MEDIA_NEXT:
                            VKPlayer.getInstance().next();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                            VKPlayer.getInstance().prev();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PAUSE:
                            VKPlayer.getInstance().pause();
                            break;
                        case KeyEvent.KEYCODE_MEDIA_PLAY:
                            VKPlayer.getInstance().play();
                            break;
                    }
                }
            }
        } else if (intent.getAction().equals("kidl.player.is.player.play")) {
            VKPlayer.getInstance().play();
        } else if (intent.getAction().equals("kidl.player.is.player.pause") || intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            VKPlayer.getInstance().pause();
        } else if (intent.getAction().equals("kidl.player.is.player.next")) {
            VKPlayer.getInstance().next();
        } else if (intent.getAction().equals("kidl.player.is.player.close")) {
            // Close calls finishPlayer rather than pause, so it does more than stop playback.
            VKPlayer.getInstance().finishPlayer();
        } else if (intent.getAction().equals("kidl.player.is.player.previous")) {
            VKPlayer.getInstance().prev();
        }
    }
}
