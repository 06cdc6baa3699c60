/*
 * Renders MainActivity on a simulated 411 by 731 dp screen, saves its window as a PNG and prints
 * the visible texts. It runs as a test so that Robolectric provides the Android runtime.
 */
package com.pelvofen.mailapplib;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvofen.mailapplib.activity.MainActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app: runs MainActivity under Robolectric, writes a PNG of its window to
 * target/main-activity.png and prints the texts on screen. Not a test; the README's start command
 * names it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // visible attaches the window so it is laid out at the configured size; idling then runs
        // posted work before drawing.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // Native graphics mode makes draw produce real pixels, and the configured screen gives the
        // decor view the nonzero width and height that createBitmap requires.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist
        // or the stream fails to open.
        File png = new File("target/main-activity.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window written to " + png.getAbsolutePath());
        printTexts(window);
    }

    private static void printTexts(View view) {
        // Walks the view tree depth first and prints only shown, non-empty texts, so hidden views
        // and empty labels are skipped.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
