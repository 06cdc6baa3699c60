/*
 * Thin helpers over Toast, AlertDialog and Intent for starting this app's screens, opening links
 * and showing text. showError builds its text from a string resource and shows it through
 * showMessage as a dialog. resumeActivity looks through the app's own tasks to bring a running
 * screen forward.
 */
package core.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import core.mail.app.Strings;

/**
 * Toasts, messages and activity starts used across the app.
 */
public final class UiUtils {

    private UiUtils() {
    }

    public static void showToast(Context context, String text, int duration) {
        Toast.makeText(context, text, duration).show();
    }

    public static void startActivity(Context context, Class<? extends Activity> activity) {
        // Passes null extras, which adds nothing to the intent.
        startActivityWithExtras(context, activity, null);
    }

    public static void startActivityWithExtras(Context context, Class<? extends Activity> activity, Bundle extras) {
        Intent intent = new Intent(context, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        // Starting from a service or the application context needs a new task, or startActivity
        // throws.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void openUrl(Context context, String url) {
        // Uri.parse accepts any text; when no app can view the link, startActivity throws
        // ActivityNotFoundException to the caller.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // The same new-task rule as in startActivityWithExtras.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Shows the text in a dialog with an OK button. The duration is the one a toast would have
     * had; a dialog stays until it is closed.
     */
    public static void showMessage(Context context, String text, int duration) {
        // The OK button has no listener, so tapping it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public static void showError(Context context) {
        // The text comes from the Strings.error resource.
        showMessage(context, context.getString(Strings.error), Toast.LENGTH_LONG);
    }

    /**
     * Brings the task holding that activity to the front, if the activity is running.
     */
    public static void resumeActivity(Context context, Class<? extends Activity> activity) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ComponentName wanted = new ComponentName(context, activity);
        // getAppTasks lists only the calling app's own tasks, so only this app's activities can
        // match.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            ActivityManager.RecentTaskInfo info = task.getTaskInfo();
            // Matches the activity on top of a task or the one that started it; the first such
            // task is moved, and when none matches nothing happens.
            if (wanted.equals(info.topActivity) || wanted.equals(info.baseActivity)) {
                task.moveToFront();
                return;
            }
        }
    }
}
