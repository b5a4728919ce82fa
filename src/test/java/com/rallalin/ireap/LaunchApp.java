/*
 * Starts the app the way a launcher would and saves a screenshot of the first screen. It resolves
 * the activity answering a MAIN/LAUNCHER intent limited to the app's package, then builds that
 * activity with the same intent. After idling the looper it draws the decor view into a bitmap and
 * writes it as a PNG. Native graphics mode lets the draw produce real pixels. The file path comes
 * from the launch.screenshot system property, defaulting to target/launch.png under the working
 * directory.
 */
package com.rallalin.ireap;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Starts the app as a launcher would: the manifest's MAIN/LAUNCHER activity, then saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        // Limiting the query to the package keeps other apps' launcher entries out of the results.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0);
        assertNotNull(found);
        // An empty result means the manifest declares no launcher activity; the test stops with
        // that message instead of an index error on get(0).
        if (found.isEmpty()) throw new IllegalStateException("no LAUNCHER activity in the manifest");
        // When several activities are launchers, only the first match is started.
        String name = found.get(0).activityInfo.name;
        // asSubclass throws a ClassCastException at once if the resolved name is not an Activity.
        Class<? extends Activity> type = Class.forName(name).asSubclass(Activity.class);
        // setClassName makes the launch intent explicit, so the built activity receives exactly
        // the MAIN/LAUNCHER intent a launcher would send.
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, main.setClassName(RuntimeEnvironment.getApplication(), name))
                        .setup();
        ShadowLooper.idleMainLooper();
        View root = controller.get().getWindow().getDecorView().getRootView();
        // Width and height are raised to at least 1 because createBitmap throws on a zero size,
        // which a root view without a layout would report.
        int width = Math.max(root.getWidth(), 1), height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        File file = new File(System.getProperty("launch.screenshot", "target/launch.png")).getAbsoluteFile();
        // Creates the output folder on the first run; an existing folder is simply left as it is.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Launched " + name + "; screenshot: " + file);
    }
}
