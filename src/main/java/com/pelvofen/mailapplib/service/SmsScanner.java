/*
 * Turns an incoming SMS into a notification row with account id -1 and the number as sender and
 * reply address, with the text encrypted into data3 and body. It then rebuilds the notification
 * and plays the new row's alerts, passing 1 as the second argument. A static counter shared by
 * every instance tracks the scans under way.
 */
package com.pelvofen.mailapplib.service;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;

import common.util.crypto.StringCrypto;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores a new SMS as a notification of message type 1 and plays its alerts.
 */
public class SmsScanner {
    private static final String TAG = SmsScanner.class.getName();
    /** The scans under way in every scanner, so that any one of them answers for all. */
    private static final AtomicInteger scanning = new AtomicInteger();

    public void scan(Context context, String number, String text) {
        scanning.incrementAndGet();
        try {
            // A null text is stored as empty.
            String body = text == null ? "" : text;
            ContentValues values = new ContentValues();
            values.put("accountId", -1);
            values.put("replyTo", number);
            values.put("senderName", number);
            values.put("data4", StringCrypto.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", ""));
            values.put("data3", StringCrypto.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", body));
            values.put("body", StringCrypto.encrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", body));
            // The date is stored as a string of epoch milliseconds.
            values.put("date", Long.toString(System.currentTimeMillis()));
            Uri row = context.getContentResolver().insert(AliasStore.NOTIFICATION_INFO_URI, values);
            NotificationUpdater.update(context);
            // The new row's id is the last path segment of the URI returned by the insert.
            AlertPlayer.getInstance(context).play(Integer.parseInt(row.getLastPathSegment()), 1);
        } catch (Exception e) {
            AppLog.error(TAG, "SMS not stored: " + e);
        } finally {
            scanning.decrementAndGet();
        }
    }

    public boolean isScanning() {
        return scanning.get() > 0;
    }
}
