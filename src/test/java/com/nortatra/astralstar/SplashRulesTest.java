/*
 * Checks the rules SplashScreen keeps before it moves on to MainView: whether an update dialog is
 * offered for the version the preset stub reports for "astar", when the bundled library is copied
 * again, that a stopped update server doesn't block the start, and how refused permissions or
 * location that stays off are retried or given up on. Each test starts from Host.phone(), and
 * tearDown puts the stub's version back afterwards.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import presetserver.PresetServer;

@RunWith(RobolectricTestRunner.class)
public class SplashRulesTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
    }

    @After
    public void tearDown() throws Exception {
        // PresetServer holds its versions in a static field for the whole JVM, so a version set by
        // one test would otherwise still be served in the next; "1.0" is the version the splash
        // shows as "Version 1.0" in StartTest.
        PresetServer.setVersion("astar", "1.0");
    }

    @Test
    public void aNewerServerVersionOffersTheUpdateAndIgnoreGoesOn() throws Exception {
        // 1.0.1 is newer than the app's 1.0, so an update dialog is expected.
        PresetServer.setVersion("astar", "1.0.1");
        Robolectric.buildActivity(SplashScreen.class).setup();
        // The test polls until a dialog exists rather than expecting one right after setup.
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A new version is available.", shadowOf(update).getMessage().toString());
        // The negative button is the ignore choice; after it the start must still go on to
        // MainView.
        update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.follow(MainView.class);
    }

    @Test
    public void anOlderServerVersionOffersNothing() throws Exception {
        // 0.9 is older than 1.0, so no dialog of any kind may appear.
        PresetServer.setVersion("astar", "0.9");
        Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void aNewAppVersionCopiesTheLibraryAgainAndKeepsThePresets() {
        Host.start();
        Host.savePreset("Evening", new String[]{"101", "1", "4"});
        try (SQLiteDatabase db = new DBLibrary(Host.app()).getWritableDatabase()) {
            // Deleting lib_id 1 leaves 2 of the 3 bundled library rows, which shows whether a
            // later start copies the library again.
            db.delete("library", "lib_id = ?", new String[]{"1"});
        }
        Host.start();
        // The stored app version is unchanged, so the second start must not copy the library again
        // and the count stays at 2.
        assertEquals(2, libraries());
        // Storing app_ver "0.9" in the "setting" preferences makes the next start copy the library
        // back to 3 rows, while the user's table cusprogram must still hold "Evening".
        Host.app().getSharedPreferences("setting", 0).edit().putString("app_ver", "0.9").apply();
        Host.start();
        assertEquals(3, libraries());
        assertEquals(List.of("Evening"), Host.query("SELECT cus_name FROM cusprogram"));
    }

    /**
     * Opens a new DBLibrary on each call and closes both the database and the cursor, so each
     * count shows what the last start wrote.
     */
    private static int libraries() {
        try (SQLiteDatabase db = new DBLibrary(Host.app()).getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void withNoAnswerFromTheUpdateServerTheStartGoesOn() {
        // With the server stopped, the version request gets no answer, and the start must still go
        // on without an update dialog.
        PresetServer.stop();
        Host.start();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void deniedPermissionsShowAToastAndAreAskedForAgain() {
        shadowOf(Host.app()).denyPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity shadow = shadowOf(splash);
        // The first request is kept so the later one can be compared with it by identity.
        Host.waitFor(() -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        Host.answerPermissions(splash, false);
        assertEquals("Bluetooth and location permissions are needed", ShadowToast.getTextOfLatestToast());
        // Within 2000 after the refusal, a new request object must have replaced the first;
        // assertNotSame checks identity, so a repeat of the same three permissions counts.
        Host.pass(2000);
        assertNotSame(first, shadow.getLastRequestedPermission());
        // A refusal leads to another request, not to finishing.
        assertFalse(splash.isFinishing());
    }

    @Test
    public void aRequirementLeftUnmetGivesUpAfterTheRetries() {
        shadowOf((LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The give-up point lies between 9000 and 11000 after the prompt: the splash is still
        // running at 9000 and finishing 2000 later.
        Host.pass(9000);
        assertFalse(splash.isFinishing());
        Host.pass(2000);
        assertTrue(splash.isFinishing());
        assertEquals("Bluetooth and location permissions are needed", ShadowToast.getTextOfLatestToast());
        // Giving up starts no other activity, so MainView is never opened.
        assertNull(shadowOf(Host.app()).peekNextStartedActivity());
    }

    @Test
    public void whileTheLocationSettingsAreOpenTheSplashWaitsAndGoesOnOnReturn() {
        LocationManager location = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button opens the system location settings.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pass(0);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(Host.app()).getNextStartedActivity().getAction());
        // Pausing and stopping stands for leaving the app while the settings screen is open.
        splash.pause().stop();
        // 15000 is past the 11000 at which the retry test gives up, yet while stopped the splash
        // must keep running and show no new prompt.
        Host.pass(15000);
        assertFalse(splash.get().isFinishing());
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(location).setLocationEnabled(true);
        // Coming back with location on lets the start go on to MainView.
        splash.restart().resume();
        Host.follow(MainView.class);
    }
}
