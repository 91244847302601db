/*
 * Runs as a single Robolectric test with native graphics, so drawing produces real pixels. App log
 * output is routed to standard output, then the main activity is launched and settled. Its decor
 * view is measured, laid out and drawn by hand, because no screen does that in a test.
 */
package com.daltavik.metapod;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: launches the real MainActivity as a first start with the wizard
 * skipped, prints the page it shows and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Without this, ShadowLog keeps the app's log calls but does not print them.
        ShadowLog.stream = System.out;
        AppHost host = new AppHost().firstRunDone();
        MainActivity activity = host.launch();
        host.settle();
        // The fragment is null when none is attached yet, and is then printed as none.
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
        Spinner spinner = (Spinner) activity.findViewById(R.id.metaspinner);
        System.out.println("Page shown: " + spinner.getSelectedItem()
                + " (" + (page == null ? "none" : page.getClass().getSimpleName()) + ")");

        View decor = activity.getWindow().getDecorView();
        // EXACTLY specs force a 480 by 800 size whatever the views ask for; layout then places
        // them at that size.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
