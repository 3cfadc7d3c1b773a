/*
 * Runs the app's launcher activity under Robolectric's native graphics on a simulated 411 by 820
 * dp xhdpi screen, then draws the activity's whole window into an ARGB bitmap so the saved PNG
 * shows what a device of that size would display.
 */
package com.priravex.ponderatusnotas;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command (not part of the test run): launches the manifest's launcher
 * activity in Robolectric, the app's host here, and writes a PNG of its screen to
 * target/pantalla.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h820dp-xhdpi")
public class Arranque {

    @Test
    @SuppressWarnings("unchecked")
    public void iniciar() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage returns null when the manifest declares no launcher activity,
        // so the manifest must declare one for this line and the next to work.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the decor view
        // has been laid out and has a real width and height by the time the bitmap is sized from
        // it.
        Activity activity = Robolectric.buildActivity(clase, intent).setup().get();
        View pantalla = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(pantalla.getWidth(), pantalla.getHeight(), Bitmap.Config.ARGB_8888);
        pantalla.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and FileOutputStream fails if
        // target/ does not exist; try-with-resources closes the stream even when compress throws.
        try (FileOutputStream salida = new FileOutputStream("target/pantalla.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, salida);
        }
        System.out.println("Pantalla de " + clase.getSimpleName() + " en target/pantalla.png");
    }
}
