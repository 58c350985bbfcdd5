/*
 * Starts the app through AppHost, draws the window's root view into an ARGB bitmap under
 * Robolectric's native graphics mode, and writes it out as a PNG. The only check is that the
 * written file is not empty.
 */
package com.telrodor.simplitecapp;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would and saves a picture of its window to target/dashboard.png:
 * mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch(5000).get();
        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so the launch must already have
        // measured the window; a zero width or height makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/dashboard.png");
        // Creates the target folder so the stream can open on a fresh build tree.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
    }
}
