/*
 * Handles a reply typed or spoken on a wearable notification action, without showing any UI.
 * onCreate reads the notification ids from the extras and the reply text from the RemoteInput
 * results. It lets processReplyText substitute the text, then broadcasts command 100 with the ids
 * and text to CommandReceiver and finishes. When the intent or its extras are missing, it only
 * logs and returns.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.RemoteInput;

import core.mail.app.PebbleActions;
import core.mail.app.command.CommandActions;
import core.mail.app.activity.BaseActivity;
import core.mail.app.log.AppLog;

import com.pelvofen.mailapplib.receiver.CommandReceiver;

public class WearReplyActivity extends BaseActivity
{

    /**
     * Returns null when the intent has no remote-input results, the "extra_reply" key is absent,
     * or its value is null.
     */
    private String extractReplyText(Intent intent)
    {
        final Bundle remoteInput = RemoteInput.getResultsFromIntent(intent);
        if (remoteInput != null && remoteInput.containsKey("extra_reply"))
        {
            final CharSequence data = remoteInput.getCharSequence("extra_reply");
            if (data != null)
            {
                return data.toString();
            }
        }

        return null;
    }

    private void sendReplyBroadcast(int notificationId, int notificationInfoId, String replyText)
    {
        Log.i(TAG, "wear: cmd received on watch");

        // The explicit component limits the broadcast to CommandReceiver in this app; the action
        // is given in the constructor and again by setAction, with the same value both times.
        Intent replyIntent = new Intent(CommandActions.firstAction(getApplicationContext()));
        replyIntent.setComponent(new ComponentName(getApplicationContext(), CommandReceiver.class));
        replyIntent.setAction(CommandActions.firstAction(getApplicationContext()));
        replyIntent.putExtra("notification_id", notificationId);
        replyIntent.putExtra("notification_info_id", notificationInfoId);
        replyIntent.putExtra("string_data", replyText);
        replyIntent.putExtra("cmd_id", 100);

        sendBroadcast(replyIntent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent(); // intent from wear
        if (intent == null)
        {
            AppLog.debug(TAG, "WearReplyActivity: no intent");
            return;
        }

        final Bundle extras = intent.getExtras();
        if (extras == null)
        {
            AppLog.debug(TAG, "WearReplyActivity: no extras");
            return;
        }

        // Both ids default to -1 when missing and are forwarded as they are.
        final int notificationId = extras.getInt("notification_id", -1);
        AppLog.debug(TAG, "WearReplyActivity: info id: " + notificationId);

        final int notificationInfoId = extras.getInt("notification_info_id", -1);
        AppLog.debug(TAG, "WearReplyActivity: info id: " + notificationInfoId);

        String inputText = extractReplyText(intent);

        String scanInfo = null;
        // A non-null result from processReplyText replaces the raw text; with a null result the
        // input is sent unchanged, so "ok" is sent as "ok".
        if (inputText != null)
        {
            scanInfo = PebbleActions.processReplyText(getApplicationContext(), inputText);
        }
        if (scanInfo != null)
        {
            inputText = scanInfo;
        }

        // No text means no broadcast, but finish still runs so the activity closes either way.
        if (inputText != null)
        {
            sendReplyBroadcast(notificationId, notificationInfoId, inputText);
        }

        finish();
    }
}
