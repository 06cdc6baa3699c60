package core.mail.app;

import android.app.Application;
import android.content.Context;

/**
 * The app, kept so that code run without a context of its own, such as ContactStore, can reach
 * the app's context.
 */
public class MailApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
