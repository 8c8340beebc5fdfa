/*
 * Plays short raw sound resources through MediaPlayer, but only when the "sounds_on" preference is
 * set, which defaults to off. Each call creates its own player and releases it when playback
 * completes or fails.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.util.Random;

import ru.bravevan.preference.R;

public class SoundPlayer {

    private void playSound(Context context, int soundResId) {
        SharedPreferences prefs = PlayerStorage.getPrefs(context);
        if (!prefs.getBoolean("sounds_on", false)) return;

        // Nothing plays when MediaPlayer.create returns null.
        MediaPlayer mp = MediaPlayer.create(context, soundResId);
        if (mp != null) {
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int i, int i1) {
                    mp.release();
                    return false;
                }
            });
            mp.start();
        }
    }

    public void playRandomCardSound(Context context) {
        int[] sounds = {R.raw.cards_0, R.raw.cards_1, R.raw.cards_2, R.raw.cards_3, R.raw.cards_4};
        // Picks one of the five card sounds at random, each equally likely.
        playSound(context, sounds[new Random().nextInt(sounds.length)]);
    }

    public void playAttentionSound(Context context) {
        playSound(context, R.raw.attention);
    }
}
