/*
 * Takes the picture 2 s after the first now-playing track appears. It fails at once if the
 * launcher does not lead to MainActivity, and both waits run in real time.
 */
package com.renvolia.swissbase.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.renvolia.swissbase.MainActivity;
import com.renvolia.swissbase.SwissRadioMainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: the stand-in server, then the app's launcher activity under Robolectric, on to the
 * main screen with the programme, drawn into target/start.png.
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host.setUp();
        Host.launch();
        Activity main = Host.startNext().get();
        if (!(main instanceof MainActivity)) throw new IllegalStateException(main + " instead of the main screen");
        Host.idleUntil(() -> SwissRadioMainApplication.getInstance().tracksFeed.getNowPlayingTrack() != null, 20000);
        long shown = System.currentTimeMillis() + 2000;
        Host.idleUntil(() -> System.currentTimeMillis() > shown, 5000);

        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("target/start.png");
    }
}
