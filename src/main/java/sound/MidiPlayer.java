package sound;

import java.io.InputStream;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Class provides MIDI audio playing.
 */
public final class MidiPlayer {
    // (class) attributes:

    /** Media player. */
    public Player player;

    /** Volume control */
    public VolumeControl volumeControl;


    // methods:

    /**
     * Method for loading midi audio data to player object.
     *
     * @param midiStream a midi stream which contains audio to be played
     */
    public final synchronized void loadMidi(final InputStream midiStream) {
        try {
            if (player != null) {
                player.stop  ();
                player.close ();
                player = null;
                // The previous player's resources are released before a new one is created, so two
                // players never hold them at once.
                System.gc    ();
            }
            // The stream is rewound so that reloading the same stream plays it from the start; if
            // reset is unsupported, no new player is made and player stays null.
            midiStream.reset();
            player = javax.microedition.media.Manager.createPlayer
                (midiStream, "audio/midi");
            player.realize();
            // volumeControl may be null when the device offers no volume control; setVolume then
            // does nothing but still returns true.
            volumeControl = (VolumeControl) player
                .getControl("javax.microedition.media.control.VolumeControl");
        } catch (Exception e) {
            System.out.println(e.toString()); // exception ignored
        }
    }


    /**
     * Method to start playing midi audio and keep playing it.
     *
     * @param loopNumber how many times (approximately) the audio should loop
     * @param volume volume level to be set (0 = quiet, 100 = loud, -1 = mute)
     * @return true, if the audio can be played, false otherwise.
     */
    public final synchronized boolean playLooped(final int loopNumber,
                                                 final int volume) {
        if (player == null) {
            return false;
        }
        try {
            // Loop count may only be changed while the player is not started, so it is stopped
            // first.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            System.gc();
            // A loop count of -1 loops without end; 0 is rejected by the player and ends up in the
            // catch block.
            player.setLoopCount(loopNumber);
            setVolume(volume);
            player.start();
            return true;
        } catch (Exception e) {
            System.out.println(e); // error ignored here
            return false;
        }
    }


    /**
     * Method stops playing midi audio.
     *
     * @return true, if the audio can be stopped, false otherwise.
     */
    public final synchronized boolean stopPlayback() {
        try {
            // If nothing has been loaded, player is null, and the resulting exception makes this
            // return false.
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Method sets the sound volume.
     *
     * @param volumeLevel 0 = quiet, 100 = loud, -1 = mute
     * @return true, if volume has been sucsessfully set, false otherwise
     */
    public final synchronized boolean setVolume(final int volumeLevel) {
        try {
            if (volumeControl != null) {
                if (volumeLevel == -1) {
                    volumeControl.setMute(true);
                } else {
                    // Setting a level does not unmute the player, so mute is cleared first for the
                    // new level to be heard.
                    if (volumeControl.isMuted()) {
                        volumeControl.setMute(false);
                    }
                    volumeControl.setLevel(volumeLevel);
                }
            }
            return true;
        } catch (Exception e) {
            System.out.println(e.toString());
            return false;
        }
    }
}
