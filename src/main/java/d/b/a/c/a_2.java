package d.b.a.c;

import android.content.Context;
import android.media.MediaPlayer;

/**
 * The app's sound player (CommonUtils.soundManager): one instance, plays the app's raw sounds
 * with MediaPlayer. Only the members that CommonUtils calls.
 */
public class a_2 {
    static a_2 instance;
    Context context;

    public static a_2 c() {
        if (instance == null) {
            instance = new a_2();
        }
        return instance;
    }

    public void b(Context context) {
        this.context = context.getApplicationContext();
    }

    // the siren
    public MediaPlayer d(int resId, boolean looping, boolean releaseWhenDone) {
        return e(resId, looping, releaseWhenDone);
    }

    public MediaPlayer e(int resId, boolean looping, boolean releaseWhenDone) {
        MediaPlayer player = MediaPlayer.create(context, resId);
        if (player == null) {
            return null;
        }
        player.setLooping(looping);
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

    public void f(int resId, boolean looping, boolean releaseWhenDone) {
        e(resId, looping, releaseWhenDone);
    }
}
