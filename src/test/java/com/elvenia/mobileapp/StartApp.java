/*
 * Launches MainActivity on a simulated 411 by 891 dp xxhdpi screen with native graphics, so
 * drawing produces real pixels. It waits for the home list and lets pending work settle, then
 * prints every visible label and saves a PNG of the whole window. Running it as a Robolectric test
 * gives it the same setup and forum server rule as the tests.
 */
package com.elvenia.mobileapp;

import static com.elvenia.mobileapp.TestUtil.texts;
import static com.elvenia.mobileapp.TestUtil.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start command (README): launches MainActivity as the launcher would, against the forum
 * server's stand-in, prints the text the screen shows and saves a picture of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class StartApp {
    @ClassRule
    public static ForumServerRule server = new ForumServerRule();

    @Test
    public void start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // A set adapter means the node list has loaded.
        waitFor(() -> list.getAdapter() != null);
        // A fixed two-second pause lets background work finish; waitFor with a condition that is
        // always true then simply idles the main looper once more, so posted updates reach the
        // screen.
        java.lang.Thread.sleep(2000);
        waitFor(() -> true);
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen text: " + String.join(" | ", texts(screen)));

        // The bitmap matches the size the decor view was laid out to, and drawing into it renders
        // the window's current state.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The screenshot system property can change the output path; otherwise the file goes under
        // target.
        String path = System.getProperty("screenshot", "target/app-start.png");
        try (OutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so Android ignores the quality argument for it.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path);
    }
}
