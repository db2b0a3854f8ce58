/*
 * Launches whatever activity the package manager names as the launcher entry, lets AppHost run,
 * then reads the result back out of the live view tree. The title and the visible list rows go to
 * standard output. The whole decor view is drawn into an ARGB bitmap and saved as a PNG.
 */
package com.welrevan.QuranYorubaAudioTranslation;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way a launcher does, with Robolectric as the host: prints the action bar
 * title and the list rows, and writes a picture of the window to target/screen.png.
 * Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        // getLaunchIntentForPackage returns null when no activity is declared for the launcher,
        // and the next line would then fail with a NullPointerException.
        Intent launch = host.app.getPackageManager().getLaunchIntentForPackage(host.app.getPackageName());
        // asSubclass throws ClassCastException if the named component is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        // setup() drives create, start, postCreate, resume and visible, so the window is attached
        // and laid out; passing the launch intent makes getIntent() match a real launch.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Views are read only after host.run returns, so the output shows only what the run let
        // finish.
        host.run(20000);

        System.out.println("Title: " + activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // getChildCount counts only the rows the ListView has laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + i + ": " + rowText(list.getChildAt(i)));
        }

        View decor = activity.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this relies on the decor view having
        // been laid out during setup.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // With native graphics mode, draw produces real pixels rather than an empty bitmap.
        decor.draw(new Canvas(bitmap));
        File screen = new File("target/screen.png");
        OutputStream out = new FileOutputStream(screen);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen: " + screen.getAbsolutePath());
    }

    /**
     * Walks the view depth-first and joins the non-empty texts with " | ". A row holding a
     * TextView "Title" and a group with "a" and "" yields "Title | a". Any TextView subclass is
     * returned whole.
     */
    private static String rowText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String child = rowText(group.getChildAt(i));
                if (child.length() > 0) {
                    text.append(text.length() > 0 ? " | " : "").append(child);
                }
            }
        }
        return text.toString();
    }
}
