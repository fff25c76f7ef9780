/*
 * A lazily created singleton that plays raw resources through a new MediaPlayer on each call,
 * using the context stored by init.
 */
package com.obtera.ds.tytangpsplus;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The app's sound player (CommonUtils.soundManager): one instance, plays the app's raw sounds
 * with MediaPlayer. Only the members that CommonUtils calls.
 */
public class SoundManager {
    static SoundManager instance;
    Context context;

    public static SoundManager getInstance() {
        if (instance == null) {
            instance = new SoundManager();
        }
        return instance;
    }

    public void init(Context context) {
        // init must run before any play call, and it keeps the application context rather than the
        // caller's.
        this.context = context.getApplicationContext();
    }

    // the siren
    public MediaPlayer playSiren(int resId, boolean looping, boolean releaseWhenDone) {
        return play(resId, looping, releaseWhenDone);
    }

    public MediaPlayer play(int resId, boolean looping, boolean releaseWhenDone) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        // MediaPlayer.create gives null when the resource can't be prepared; play then returns
        // null and no sound is made.
        if (player == null) {
            return null;
        }
        player.setLooping(looping);
        // A looping player never completes, so the caller has to release it. With releaseWhenDone
        // set, the returned player is released when playback ends and can't be used after that.
        if (releaseWhenDone) {
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
        }
        player.start();
        return player;
    }

    public void playAndForget(int resId, boolean looping, boolean releaseWhenDone) {
        play(resId, looping, releaseWhenDone);
    }
}
