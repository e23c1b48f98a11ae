/*
 * Starts setup in Robolectric, the app's host here: run with `mvn -q test -Dtest=StartSetup`. With
 * the settings provider stand-in registered (SetupTestBase), it launches MainActivity as the
 * launcher would, prints the text of each visible view and draws the screen to target/screen.png.
 */
package com.google.android.clockwork.setup;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round")
public class StartSetup extends SetupTestBase {

    @Test
    public void start() throws Exception {
        final Activity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
                .setup().get();
        idle();

        System.out.print(screen(activity));
        final View view = activity.getWindow().getDecorView();
        final Bitmap bitmap =
                Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
