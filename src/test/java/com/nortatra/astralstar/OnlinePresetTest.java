/*
 * Tests OnlinePresetView, the list of presets on the preset server. It covers search filtering,
 * the preset popup with its save and play buttons, the app's language setting, the redirect to
 * device search and the failure paths. open clicks through from the MainView kept by setUp and
 * waits until the list is set or the screen is finishing. Saving copies the preset into the local
 * cusprogram and cuselement tables, which Host.query reads back as column values joined by "|".
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import presetserver.PresetServer;

@RunWith(RobolectricTestRunner.class)
public class OnlinePresetTest {

    /**
     * The main screen started in setUp, from which open enters the online list.
     */
    private MainView main;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
        main = Host.start();
    }

    /** Opens the online list from MainView and waits for the server's answer. */
    private OnlinePresetView open() {
        main.findViewById(R.id.onlineView).performClick();
        OnlinePresetView online = Host.follow(OnlinePresetView.class);
        Host.waitFor(() -> online.isFinishing() || ((ListView) online.findViewById(R.id.listview)).getAdapter() != null);
        return online;
    }

    @Test
    public void listsFiltersAndSavesOrPlaysAServerPreset() {
        OnlinePresetView online = open();
        ListView list = online.findViewById(R.id.listview);
        assertTrue(Host.rows(list, R.id.list).containsAll(List.of("Night sky", "Geometry", "Ocean waves")));
        ((EditText) online.findViewById(R.id.editsearch)).setText("  GEO");
        // The filter ignores the leading spaces and the letter case of "  GEO", leaving only
        // Geometry.
        assertEquals(List.of("Geometry"), Host.rows(list, R.id.list));

        // Position 0 is Geometry only because the list is filtered.
        Host.tap(list, 0);
        View popup = Host.popup();
        assertEquals("Geometry", Host.text(popup, R.id.presetname));
        assertEquals("astral", Host.text(popup, R.id.presetowner));
        assertEquals("Circle, square and triangle in turn.", Host.text(popup, R.id.descriptiontxt));
        popup.findViewById(R.id.btn_save).performClick();
        // Saving finishes in the background, so the test waits for the success toast before
        // reading the database.
        Host.waitFor(() -> "Preset saved".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // Each row holds the symbol id, colour and time of one step of Geometry, in step order.
        assertEquals(List.of("201|2|2", "202|3|2", "203|4|2"), Host.query("SELECT ele_symid, ele_color, ele_time FROM cuselement"));
        // A fresh PresetView lists the saved copy under the server's name.
        PresetView presets = Robolectric.buildActivity(PresetView.class).setup().get();
        assertEquals(List.of("Geometry"), Host.rows(presets.findViewById(R.id.listview), R.id.prename));

        Host.tap(list, 0);
        Host.popup().findViewById(R.id.btn_upload_popup).performClick();
        Intent play = Host.next(OnlinePresetPlayView.class);
        // The play button starts OnlinePresetPlayView with the preset's server id, which is 2 for
        // Geometry, and its name.
        assertEquals(2, play.getIntExtra("presetid", 0));
        assertEquals("Geometry", play.getStringExtra("presetname"));

        ((EditText) online.findViewById(R.id.editsearch)).setText("");
        // Clearing the search brings back the full list, at least the three presets seen first.
        assertTrue(Host.rows(list, R.id.list).size() >= 3);
    }

    @Test
    public void namesAndDescriptionsComeInTheAppsLanguage() {
        // With language 7 stored, the server's names and descriptions come in that language, as
        // the German strings below show.
        Host.app().getSharedPreferences("setting", 0).edit().putInt("lang", 7).apply();
        ListView list = open().findViewById(R.id.listview);
        assertTrue(Host.rows(list, R.id.list).contains("Geometrie"));
        Host.tap(list, Host.rows(list, R.id.list).indexOf("Geometrie"));
        assertEquals("Kreis, Quadrat und Dreieck im Wechsel.", Host.text(Host.popup(), R.id.descriptiontxt));
    }

    @Test
    public void aTapWithNoDeviceChosenOpensTheDeviceSearch() {
        // Removing the stored "ble" device makes a row tap open BluetoothSearchView with devscn 0
        // instead of the preset popup.
        Host.app().getSharedPreferences("setting", 0).edit().remove("ble").apply();
        Host.tap(open().findViewById(R.id.listview), 0);
        assertEquals(0, Host.next(BluetoothSearchView.class).getIntExtra("devscn", -1));
    }

    @Test
    public void typingBeforeTheListArrivesAndAFailedSaveLeaveTheScreenUsable() {
        main.findViewById(R.id.onlineView).performClick();
        OnlinePresetView online = Host.follow(OnlinePresetView.class);
        ((EditText) online.findViewById(R.id.editsearch)).setText("geo");
        ListView list = online.findViewById(R.id.listview);
        Host.waitFor(() -> list.getAdapter() != null);
        Host.tap(list, Host.rows(list, R.id.list).indexOf("Geometry"));
        View popup = Host.popup();
        // The server is stopped after the popup opens, so only the save request fails.
        PresetServer.stop();
        popup.findViewById(R.id.btn_save).performClick();
        Host.waitFor(() -> "Cannot connect to the server".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        // After the failed save the popup is closed, the screen stays open and nothing is written
        // to cusprogram.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(online.isFinishing());
        assertEquals(List.of(), Host.query("SELECT cus_name FROM cusprogram"));
    }

    @Test
    public void anUnreachableServerShowsAToastAndClosesTheScreen() {
        PresetServer.stop();
        OnlinePresetView online = open();
        // open's wait also ends on isFinishing, which is the outcome here.
        assertTrue(online.isFinishing());
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
    }
}
