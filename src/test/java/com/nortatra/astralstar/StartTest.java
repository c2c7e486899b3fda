/*
 * Follows a single first start of SplashScreen with the three permissions not granted, Bluetooth
 * off and location off, and checks each step in order: the version label and loading GIF, the
 * copied databases, one permission request, the Bluetooth enable request, the location prompt and
 * finally MainView. Each requirement is met in the test just before its answer is given, so the
 * splash finds it fulfilled when it checks again.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.provider.Settings;

import android.widget.ImageView;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    @Test
    public void firstStartCopiesTheDatabasesAsksForWhatItNeedsAndOpensMainView() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(Host.adapter()).setEnabled(false);
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // The label shows the app's own version, 1.0.
        assertEquals("Version 1.0", Host.text(splash, R.id.loadingversion));
        ImageView loading = splash.findViewById(R.id.loadingGif);
        // The GIF is set some time after setup, so the test waits for a GifDrawable instead of
        // checking at once.
        Host.waitFor(() -> loading.getDrawable() instanceof GifDrawable);
        // On the first start both databases must already be in place: the library with its 3
        // bundled rows and the customdb file.
        try (SQLiteDatabase db = new DBLibrary(splash).getReadableDatabase()) {
            assertEquals(3, db.rawQuery("SELECT * FROM library", null).getCount());
        }
        assertTrue(splash.getDatabasePath("customdb").exists());

        ShadowActivity shadow = shadowOf(splash);
        Host.waitFor(() -> shadow.getLastRequestedPermission() != null);
        // All three permissions are asked for in one request.
        assertEquals(3, shadow.getLastRequestedPermission().requestedPermissions.length);
        Host.answerPermissions(splash, true);

        // Bluetooth is asked for with a request that expects a result.
        Host.waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult bluetooth = shadow.getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, bluetooth.intent.getAction());
        // The adapter is switched on before RESULT_OK is delivered, so the splash finds Bluetooth
        // on when it handles the result.
        shadowOf(Host.adapter()).setEnabled(true);
        shadow.receiveResult(bluetooth.intent, Activity.RESULT_OK, null);
        shadow.getNextStartedActivity(); // the Bluetooth request, answered above

        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        // Location is switched on before the click, so the check after the settings screen passes.
        shadowOf(location).setLocationEnabled(true);
        gps.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadow.getNextStartedActivity().getAction());

        Host.follow(MainView.class);
        // Opening MainView also finishes the splash.
        assertTrue(splash.isFinishing());
    }
}
