/*
 * A player, one instance per application context, that runs a notification row's alerts in the
 * fireOrder of the active profile's alert rows. play reads three cursors (the settings row, the
 * alert rows and the notification row) and walks the alerts in order. Each one starts a ringtone,
 * a vibration pattern, speech or PopupActivity. The playing flag and PlayerListener report when
 * alerts start and stop. Speech clears the flag when the engine reports the utterance done or
 * failed, and soundWatch reports idle once the ringtone is silent. Speech requested before the
 * engine is ready waits in pendingSpeech until onInit.
 */
package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.text.TextUtils;

import com.pelvofen.mailapplib.activity.PopupActivity;

import common.util.crypto.StringCrypto;
import core.mail.app.PebbleActions;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

/**
 * Plays the alerts of the active profile for a new message, in their fire order: the sound, the
 * vibration pattern, the spoken text and the popup, as the settings row of that profile and
 * message type says. Preference "alerts_enabled" false silences it.
 */
public class AlertPlayer implements TextToSpeech.OnInitListener {
    private static final String TAG = AlertPlayer.class.getName();
    /**
     * These are values of the alert rows' type column; any other value is skipped.
     */
    private static final int SOUND = 0;
    private static final int VIBRATION = 1;
    private static final int SPEECH = 2;
    private static final int POPUP = 3;

    public interface PlayerListener {
        void onStateChanged(boolean running);
    }

    private static AlertPlayer instance;

    private final Context context;
    private PlayerListener listener;
    private TextToSpeech tts;
    private boolean ttsReady;
    /**
     * Only the latest text waits; a second request before onInit replaces the first.
     */
    private String pendingSpeech;
    private Ringtone ringtone;
    /**
     * playing means alerts are in progress. speaking means an utterance is queued or waiting for
     * the engine, which keeps playing true after play returns.
     */
    private boolean playing;
    private boolean speaking;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Looks again while the alert sound rings, and reports the player idle once it is over. */
    private final Runnable soundWatch = new Runnable() {
        @Override
        public void run() {
            // Checks again every 250 ms. isActive counts a ringing ringtone, so the loop goes on
            // after play has finished while the sound still rings.
            if (isActive()) {
                handler.postDelayed(this, 250);
            } else if (listener != null) {
                listener.onStateChanged(false);
            }
        }
    };

    private AlertPlayer(Context context) {
        this.context = context;
    }

    public static synchronized AlertPlayer getInstance(Context context) {
        // Only the application context is kept. A different application context replaces the
        // instance, and with it the speech engine and the listener.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AlertPlayer(context.getApplicationContext());
        }
        return instance;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /** Starts the speech engine, which calls onInit once it is ready. */
    public synchronized void initialize() {
        if (tts == null) {
            tts = new TextToSpeech(context, this);
        }
    }

    @Override
    public synchronized void onInit(int status) {
        // Any status other than SUCCESS leaves ttsReady false.
        ttsReady = status == TextToSpeech.SUCCESS;
        if (ttsReady) {
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {
                }

                @Override
                public void onDone(String utteranceId) {
                    speechFinished();
                }

                @Override
                public void onError(String utteranceId) {
                    speechFinished();
                }
            });
            // Speech that was requested before the engine was ready is spoken now.
            if (pendingSpeech != null) {
                speak(pendingSpeech);
            }
        } else if (speaking) {
            // No engine: the speech that waited for it ends unspoken.
            speechFinished();
        }
        // Cleared after both outcomes, so a later initialisation never replays old text.
        pendingSpeech = null;
    }

    /** Plays the alerts of that notification row, of message type 0 (mail) or 1 (SMS). */
    public void play(int notificationInfoId, int messageType) {
        // With alerts turned off, nothing plays and the listener is not called.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("alerts_enabled", true)) {
            return;
        }
        // The profile defaults to 1 when none is stored.
        int profileId = PreferenceManager.getDefaultSharedPreferences(context).getInt("active_profile_id", 1);
        String[] args = {Integer.toString(profileId), Integer.toString(messageType)};
        // This first query only checks whether the settings row exists. A null cursor skips
        // creating it.
        try (Cursor settings = query(AliasStore.SETTINGS_URI, args, "_id ASC")) {
            // The settings screen makes the row when it first shows; until then the defaults play.
            if (settings != null && settings.getCount() == 0) {
                AliasStore.Rows.create(context, profileId, messageType);
            }
        }
        // The settings are queried again so that a row created just above is found. All three
        // cursors close when the block ends.
        try (Cursor settings = query(AliasStore.SETTINGS_URI, args, "_id ASC");
             Cursor alerts = query(AliasStore.ALERTS_URI, args, "fireOrder ASC");
             Cursor info = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, "_id=?",
                     new String[]{Integer.toString(notificationInfoId)}, null)) {
            // Missing settings or a missing notification row returns before setPlaying(true). The
            // finally block still runs, but it changes nothing unless alerts were already playing.
            if (settings == null || !settings.moveToFirst() || alerts == null || info == null || !info.moveToFirst()) {
                return;
            }
            setPlaying(true);
            // A new cursor sits before its first row, so moveToNext visits every alert row in
            // fireOrder.
            while (alerts.moveToNext()) {
                switch (alerts.getInt(alerts.getColumnIndex("type"))) {
                    case SOUND:
                        playSound(text(settings, "soundUri"));
                        break;
                    case VIBRATION:
                        // Vibrates only when vibrateOnSound is 1. vibrateId selects the pattern
                        // row.
                        if (settings.getInt(settings.getColumnIndex("vibrateOnSound")) == 1) {
                            vibrate(text(settings, "vibrateId"));
                        }
                        break;
                    case SPEECH:
                        if (settings.getInt(settings.getColumnIndex("ttsOn")) == 1) {
                            speak(settings, info);
                        }
                        break;
                    case POPUP:
                        // FLAG_ACTIVITY_NEW_TASK is required because the context is the
                        // application context, not an activity.
                        context.startActivity(new Intent(context, PopupActivity.class)
                                .putExtra("notification_info_id", notificationInfoId)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a decryption error, is logged and ends the loop. A ringtone
            // or speech that has already started keeps going.
            AppLog.error(TAG, "alerts failed: " + e);
        } finally {
            // While speech is pending, playing stays true until speechFinished clears it.
            // Otherwise play is over here, and soundWatch reports when a ringtone ends.
            if (!speaking) {
                setPlaying(false);
            }
        }
    }

    private Cursor query(Uri uri, String[] args, String order) {
        return context.getContentResolver().query(uri, null, "profile_id=? AND messageType=?", args, order);
    }

    private static String text(Cursor c, String column) {
        // A null column reads as empty text, so no caller has to check for null.
        String value = c.getString(c.getColumnIndex(column));
        return value == null ? "" : value;
    }

    private void playSound(String soundUri) {
        // An empty soundUri means the system's default notification sound.
        Uri uri = TextUtils.isEmpty(soundUri)
                ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION) : Uri.parse(soundUri);
        ringtone = RingtoneManager.getRingtone(context, uri);
        if (ringtone != null) {
            ringtone.play();
            handler.removeCallbacks(soundWatch);
            // Removing any earlier post first keeps a single watch loop when sounds play back to
            // back.
            handler.postDelayed(soundWatch, 250);
        }
    }

    private void vibrate(String vibrateId) {
        try (Cursor c = context.getContentResolver().query(AliasStore.VIBRATE_URI, new String[]{"pattern"},
                "_id=?", new String[]{vibrateId}, null)) {
            // Only the first matching pattern row is used; if none is found, nothing vibrates.
            if (c != null && c.moveToFirst()) {
                PebbleActions.vibrate(context, AliasStore.PatternUris.forPattern(c.getString(0)), -1);
            }
        }
    }

    /** Reads out the parts of the mail that the settings row turns on, with their lead-ins. */
    private void speak(Cursor settings, Cursor info) throws Exception {
        // Worked example: ttsBefore "New mail", ttsPreSender "from", sender "Support" and
        // everything else off gives "New mail. from Support".
        StringBuilder text = new StringBuilder(text(settings, "ttsBefore"));
        if (settings.getInt(settings.getColumnIndex("ttsReadSender")) == 1) {
            String sender = info.getString(info.getColumnIndex("senderName"));
            append(text, text(settings, "ttsPreSender"), sender == null ? text(info, "replyTo") : sender);
        }
        if (settings.getInt(settings.getColumnIndex("ttsReadSubject")) == 1) {
            append(text, text(settings, "ttsPreSubjecct"), decrypt(text(info, "data4")));
        }
        if (settings.getInt(settings.getColumnIndex("ttsReadBody")) == 1) {
            String body = decrypt(text(info, "data3"));
            // ttsBodyN limits the spoken body. With a value of 100 and a 250-character body, only
            // the first 100 characters are read.
            int length = settings.getInt(settings.getColumnIndex("ttsBodyN"));
            append(text, text(settings, "ttsPreBody"), body.length() > length ? body.substring(0, length) : body);
        }
        // Adds ttsAfter on its own; if it is empty, nothing is added.
        append(text, text(settings, "ttsAfter"), "");
        synchronized (this) {
            if (tts != null) {
                // Rate and pitch are stored in tenths: 10 gives the normal 1.0 and 15 gives 1.5.
                tts.setSpeechRate(settings.getInt(settings.getColumnIndex("ttsSpeed")) / 10f);
                tts.setPitch(settings.getInt(settings.getColumnIndex("ttsPitch")) / 10f);
            }
            // If the engine is not ready, speak stores the text and starts the engine, and onInit
            // speaks it later.
            speak(text.toString().trim());
        }
    }

    private static void append(StringBuilder text, String lead, String value) {
        // trim drops the joining space when either side is empty, so an empty lead-in and an empty
        // value add nothing.
        String part = (lead + " " + value).trim();
        if (!part.isEmpty()) {
            // ". " separates parts only after the first one, so the text never starts with a
            // separator.
            text.append(text.length() > 0 ? ". " : "").append(part);
        }
    }

    private String decrypt(String crypt) throws Exception {
        String plain = StringCrypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", crypt);
        return plain == null ? "" : plain;
    }

    /**
     * speaking is set first, so play's finally block keeps playing true even when the text has to
     * wait for the engine.
     */
    private synchronized void speak(String text) {
        speaking = true;
        if (!ttsReady) {
            pendingSpeech = text;
            initialize();
            return;
        }
        // QUEUE_ADD lets this speech follow any utterance still in progress. The utterance id is
        // what makes the engine call the progress listener.
        tts.speak(text, TextToSpeech.QUEUE_ADD, null, "alert");
    }

    /**
     * Called from the engine's callbacks for both done and error. The listener is notified outside
     * the lock.
     */
    private void speechFinished() {
        synchronized (this) {
            speaking = false;
        }
        setPlaying(false);
    }

    private void setPlaying(boolean running) {
        boolean changed;
        synchronized (this) {
            // The listener hears only real changes, and is called after the lock is released.
            changed = playing != running;
            playing = running;
        }
        if (changed && listener != null) {
            listener.onStateChanged(running);
        }
    }

    /** Whether alerts are playing; with sound, also while the alert sound still rings. */
    public synchronized boolean isPlaying(boolean sound) {
        return playing || (sound && ringtone != null && ringtone.isPlaying());
    }

    /** Nothing pauses the player. */
    public boolean isPaused() {
        return false;
    }

    public boolean isActive() {
        return isPlaying(true);
    }

    /**
     * Stops sound and speech at once and discards waiting text. The engine stays bound, unlike
     * after release.
     */
    public synchronized void stop() {
        if (ringtone != null) {
            ringtone.stop();
        }
        if (tts != null) {
            tts.stop();
        }
        pendingSpeech = null;
        speaking = false;
        setPlaying(false);
    }

    /** A bound client gets the player. */
    public IBinder getBinder() {
        // Returns a new binder on each call, and each one returns this same player.
        return new LocalBinder();
    }

    public final class LocalBinder extends Binder {
        public AlertPlayer getPlayer() {
            return AlertPlayer.this;
        }
    }

    /**
     * Does the same as stop and keeps the speech engine.
     */
    public void shutdown() {
        stop();
    }

    /** Frees the speech engine; initialize starts it again. */
    public synchronized void release() {
        if (tts != null) {
            tts.shutdown();
            tts = null;
        }
        // The next speak waits for a new onInit before anything is spoken.
        ttsReady = false;
    }
}
