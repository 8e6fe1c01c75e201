/*
 * Launches the app the way a device would and records what its first screen shows. It starts the
 * stub deals server and loads the launcher activity named in the manifest under Robolectric with
 * native graphics. It waits for the loading view to stop being visible, then lays the window out
 * at a fixed 480×800. It prints every shown, non-empty text and draws the window into
 * target/home.png. The server is stopped in the finally block, even if launching or drawing
 * throws.
 */
package com.calvifen.marmitondeals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import stubserver.DealsStubServer;

/**
 * The app's start (not a test): `mvn -q test -Dtest=StartApp` runs the manifest's Application and
 * launcher activity against the stub server, prints the home screen's visible texts and writes
 * target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        DealsStubServer server = NetworkSupport.startServer();
        try {
            // The activity comes from the manifest's launcher entry and is loaded by class name. A
            // package with no launcher activity makes getLaunchIntentForPackage return null, and
            // getComponent then throws.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            View loader = activity.findViewById(R.id.loader);
            // Waits for the loader to be either GONE or INVISIBLE. The sleep that follows gives
            // work still running off the main thread real time to post its results. The last
            // idleUntil, with an always-true condition, gives that posted work a pass on the main
            // thread.
            NetworkSupport.idleUntil(() -> loader.getVisibility() != View.VISIBLE);
            Thread.sleep(1500);
            NetworkSupport.idleUntil(() -> true);

            View root = activity.getWindow().getDecorView();
            // The same exact 480×800 size is used for the measure, the layout and the bitmap, so
            // the printed tree and the picture match.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            System.out.println("== Home screen (" + launcher.getSimpleName() + ") ==");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/home.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen saved to target/home.png");
        } finally {
            NetworkSupport.stopServer(server);
        }
    }

    /**
     * Walks the tree depth-first in child order. isShown is false when the view or any ancestor is
     * hidden, so a hidden group is skipped with all its children. Buttons are TextViews, so their
     * labels print as well.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
