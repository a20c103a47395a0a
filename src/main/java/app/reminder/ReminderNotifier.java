package app.reminder;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import gmin.app.reservations.hr.free.R;

import app.backup.DatabaseSetup;

/**
 * Plays the reminder tone at a set volume: the volume dialog previews it, and the alarm audio
 * rings with it. The tone loops until stop() or the end of the configured alert period.
 */
public class ReminderNotifier {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private String playing;

    public ReminderNotifier(Context context) {
        // The application context is kept, so the player does not hold the activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Plays target, a tone's Uri string (the default alarm tone when empty), at volume, a step of
     * STREAM_MUSIC's range. The same target goes on at the new volume; another one restarts.
     * A tone that can't be played leaves it silent.
     */
    public void applyVolume(int volume, String target) {
        // Null counts as empty, which plays the default alarm tone.
        String tone = target == null ? "" : target.trim();
        // A new player starts only when nothing is playing or the tone changed. For the same tone
        // only the volume changes, and the auto-stop timer is not restarted.
        if (player == null || !tone.equals(playing)) {
            // stop() releases the old player and cancels its timer before the new one starts.
            stop();
            MediaPlayer mp = new MediaPlayer();
            try {
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build());
                mp.setDataSource(context, tone.isEmpty()
                        ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM) : Uri.parse(tone));
                mp.setLooping(true);
                mp.prepare();
                mp.start();
            } catch (Exception e) {
                // On failure the player is released and nothing plays. The early return also skips
                // the volume step, since player is null.
                mp.release();
                return;
            }
            player = mp;
            playing = tone;
            // Each new tone stops itself after the alert period.
            handler.postDelayed(this::stop, alertPeriod(context));
        }
        int max = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // The volume is a fraction of the stream maximum, capped at 1: with max 15, volume 5 gives
        // 0.333. A max of 0 gives full level.
        float level = max > 0 ? Math.min(1f, volume / (float) max) : 1f;
        player.setVolume(level, level);
    }

    /** Silences the tone. */
    public void stop() {
        // Removes the pending auto-stop, so an old timer cannot cut a later tone short.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        playing = null;
    }

    /** How long a tone rings, in ms: config appCfg_alertPeriodMs, or 15 s when it can't be read. */
    public static long alertPeriod(Context context) {
        try {
            // The value is in ms. A missing value or text that is not a number gives 15000.
            return Long.parseLong(DatabaseSetup.getConfigValue(context, context.getString(R.string.appCfg_alertPeriodMs)).trim());
        } catch (Exception e) {
            return 15000;
        }
    }
}
