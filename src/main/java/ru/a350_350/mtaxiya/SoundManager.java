package ru.a350_350.mtaxiya;

import android.media.MediaPlayer;

/**
 * Plays the sound of a notification's sound code while NotifyDialog is open.
 */
public class SoundManager {

    private static MediaPlayer mediaPlayer;

    /**
     * 1 plays once; 2 (order) and 4 (auto order) repeat until stopSound; other codes are silent.
     */
    public static void playNotifySound(int nSound) {

        stopSound();

        int soundId;
        if (nSound == 1) {
            soundId = R.raw.oou;
        }
        else if (nSound == 2) {
            soundId = R.raw.dzzzzzyn;
        }
        else if (nSound == 4) {
            soundId = R.raw.tren_tren;
        }
        else {
            return;
        }

        mediaPlayer = MediaPlayer.create(NotifyDialog.lastActivity, soundId);
        if (mediaPlayer == null) return;
        mediaPlayer.setLooping(nSound == 2 || nSound == 4);
        mediaPlayer.start();
    }

    public static void stopSound() {

        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
