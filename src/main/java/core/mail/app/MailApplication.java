/*
 * Stores the application context in a static field when the app starts, then connects the
 * accessory controller. getContext returns null until onCreate has run, so callers such as
 * NotificationIcons depend on the app having started.
 */
package core.mail.app;

import android.app.Application;
import android.content.Context;

import core.mail.app.accessory.AccessoryController;

/**
 * The app, kept so that code run without a context of its own, such as ContactStore, can reach
 * the app's context. Its start readies the chosen watch.
 */
public class MailApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        AccessoryController.getInstance(this).connect();
    }

    public static Context getContext() {
        return context;
    }
}
