/*
 * Drives one launch from outside the app. start() readies the environment and builds the splash
 * activity. It then hands that activity to Host to answer its permission request and to build
 * whatever activity it starts next. Last, it walks the resulting window with the recursive print
 * helper. The screenshot file path comes from the system property example.screenshot.
 */
package com.nortatra.astralstar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import presetserver.PresetServer;

/**
 * Starts the app as a phone would (README: mvn test -Dtest=StartApp): with the stubs/ server up,
 * Bluetooth and location on, Robolectric launches SplashScreen, the permissions are granted when
 * asked for, and SplashScreen goes on to MainView by itself. Prints what MainView shows and saves
 * a screenshot of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The stub server and the enabled adapter and location must be in place before the splash
        // activity is built, because it is set up on the next step.
        PresetServer.start();
        shadowOf(Host.adapter()).setEnabled(true);
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // Waits until the splash activity has asked for a result, grants the app's three
        // permissions and returns a result that marks every requested name as granted.
        Host.answerPermissions(splash, true);
        // Fails unless the next activity started is MainView, then builds it from that very
        // intent.
        MainView main = Host.follow(MainView.class);

        View screen = main.getWindow().getDecorView();
        System.out.println("MainView shows:");
        print(screen);
        try {
            // Sized from the decor view's laid-out width and height.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(System.getProperty("example.screenshot"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + System.getProperty("example.screenshot"));
        } catch (RuntimeException | LinkageError e) {
            System.out.println("No screenshot, native graphics do not run here: " + e);
        }
    }

    private static void print(View view) {
        // A TextView prints its text, and any other shown view prints its content description in
        // brackets. Because isShown also checks ancestors, a hidden branch prints nothing, though
        // it is still walked.
        if (view instanceof TextView && view.isShown()) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view.getContentDescription() != null && view.isShown()) {
            System.out.println("  [" + view.getContentDescription() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
