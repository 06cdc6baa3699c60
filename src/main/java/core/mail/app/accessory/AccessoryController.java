/*
 * Sends events to the watch chosen in a preference: connect readies it, sendNotification tells it
 * of a stored notification, and reportResult answers the wear watch's last command. Every method
 * reads "current_accessory" again on each call, so a change of watch counts from the next call,
 * and a value other than PEBBLE or WEAR makes every method do nothing. The wear watch is reached
 * by starting WearAppSendService with an intent that carries an "op" extra.
 */
package core.mail.app.accessory;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import app.pebble.PebbleManager;

import com.pelvofen.mailapplib.androidnotification.WearAppSendService;

/**
 * Passes news to the watch the user chose in preference "current_accessory": 3 is the Pebble,
 * 0 the wear watch, -1 none.
 */
public final class AccessoryController {
    public static final int NONE = -1;
    public static final int WEAR = 0;
    public static final int PEBBLE = 3;

    private final Context context;

    private AccessoryController(Context context) {
        // The application context is kept, so an instance does not hold on to the activity or
        // service it was made from.
        this.context = context.getApplicationContext();
    }

    /** Holds no state of its own, so each caller gets one for its context. */
    public static AccessoryController getInstance(Context context) {
        return new AccessoryController(context);
    }

    public int getCurrent() {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("current_accessory", NONE);
    }

    /** Readies the current watch to take notifications and send its commands; the wear watch gets the status. */
    public void connect() {
        if (getCurrent() == PEBBLE) {
            // The returned instance is not used; the call is made only for what getInstance does.
            PebbleManager.getInstance(context);
        } else if (getCurrent() == WEAR) {
            // A start in the background (a broadcast) may not start a service from API 26 on;
            // MailAppService, in the foreground, connects again.
            try {
                context.startService(wearOp(WearAppSendService.OP_STATUS));
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    }

    /** Tells the current watch of a new stored notification. */
    public void sendNotification(int notificationInfoId) {
        if (getCurrent() == PEBBLE) {
            PebbleManager.getInstance(context).sendNotification(notificationInfoId, false);
        } else if (getCurrent() == WEAR) {
            context.startService(wearOp(WearAppSendService.OP_STATUS));
        }
    }

    /** The wear watch hears whether its last command worked; the Pebble had its ack. */
    public void reportResult(boolean ok) {
        if (getCurrent() == WEAR) {
            // The result rides in extra "ok" next to the OP_RESULT op.
            context.startService(wearOp(WearAppSendService.OP_RESULT).putExtra("ok", ok));
        }
    }

    private Intent wearOp(int op) {
        // The intent names both the action and the class, so it reaches WearAppSendService only;
        // op picks what that service does.
        return new Intent(WearAppSendService.ACTION_CMD).setClass(context, WearAppSendService.class).putExtra("op", op);
    }
}
