/*
 * Keeps one instance per application context and replays the alerts of the notification whose id
 * is stored in the default preferences under message_notification_info_id. repeat only sends a
 * broadcast to the starter. play runs on the caller's thread: it plays one round, polls every 100
 * ms until the player goes idle, and counts down. stop clears both fields and stops the player,
 * which ends the loop at its next check.
 */
package com.pelvofen.mailapplib.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import core.mail.app.AppConstants;

/**
 * Plays the alerts of the latest notification again, a given number of times.
 */
public class RepeatNotifier {
    private static RepeatNotifier instance;

    private final Context context;
    private volatile int remaining;
    private volatile boolean running;
    private AlertPlayer.PlayerListener listener;

    private RepeatNotifier(Context context) {
        this.context = context;
    }

    public static synchronized RepeatNotifier getInstance(Context context) {
        // A call with a different application context replaces the instance, so the held context
        // is always an application context.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new RepeatNotifier(context.getApplicationContext());
        }
        return instance;
    }

    /** Told when the repeats end. */
    public void setListener(AlertPlayer.PlayerListener listener) {
        this.listener = listener;
    }

    /** Asks the service, through its starter, to repeat the latest notification's alerts. */
    public static void repeat(Context context, int times) {
        context.sendBroadcast(new Intent(AppConstants.ACTION_REPEAT_SOUND)
                .setClass(context, MailAppServiceStarter.class).putExtra("times", times));
    }

    /** Plays the alerts extras "times" times, each after the last one finished. */
    public void play(Bundle extras) {
        // -1 means no notification id is stored; nothing plays and the listener isn't told.
        int id = PreferenceManager.getDefaultSharedPreferences(context).getInt("message_notification_info_id", -1);
        if (id == -1) {
            return;
        }
        AlertPlayer player = AlertPlayer.getInstance(context);
        running = true;
        // Without extras or a times entry there is one round; times 3 gives three rounds and 0
        // gives none.
        remaining = extras == null ? 1 : extras.getInt("times", 1);
        try {
            while (running && remaining > 0) {
                // Decremented before playing, so hasActiveNotifications counts only the rounds
                // after the current one.
                remaining--;
                player.play(id, 0);
                while (running && player.isActive()) {
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see it.
            Thread.currentThread().interrupt();
        } finally {
            // Reset on every exit, so isRunning and hasActiveNotifications report false before the
            // listener hears false.
            remaining = 0;
            running = false;
            if (listener != null) {
                listener.onStateChanged(false);
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Repeats are still to come. */
    public boolean hasActiveNotifications() {
        return remaining > 0;
    }

    public void stop() {
        running = false;
        remaining = 0;
        AlertPlayer.getInstance(context).stop();
    }
}
