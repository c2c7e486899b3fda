/*
 * Tests the screen that manages one user's presets on the preset server started for the tests:
 * listing, uploading a local preset, deleting, forgetting the user and leaving. After an upload or
 * a delete the screen starts itself again. Each test therefore takes that intent with Host.next
 * and builds it through open, which waits until the list has arrived or the screen has given up.
 * Stopping PresetServer covers the case of a server that cannot be reached.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import org.robolectric.shadows.ShadowToast;
import presetserver.PresetServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnlinePresetManagerTest {

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.chooseProjector();
        Host.start();
    }

    /** The host starts the screen with an intent, or the screen restarts itself. */
    private static OnlinePresetManagerView open(Intent intent) {
        OnlinePresetManagerView manager = Robolectric.buildActivity(OnlinePresetManagerView.class, intent).setup().get();
        // The wait ends on either outcome: a set adapter means the server's list arrived, and
        // finishing means the request failed, so the assertions never read a half-loaded screen.
        Host.waitFor(() -> manager.isFinishing() || ((ListView) manager.findViewById(R.id.listview)).getAdapter() != null);
        return manager;
    }

    /**
     * Reads the R.id.list text of each row, so the assertions compare preset names in display
     * order.
     */
    private static List<String> names(OnlinePresetManagerView manager) {
        return Host.rows(manager.findViewById(R.id.listview), R.id.list);
    }

    @Test
    public void uploadsALocalPresetListsItAndDeletesIt() {
        Host.savePreset("Evening", new String[]{"103", "7", "4"});
        OnlinePresetManagerView manager = open(new Intent(Host.app(), OnlinePresetManagerView.class));
        // With no username stored the screen shows "0", the same value the remove button writes
        // back in the last test.
        assertEquals("0", Host.text(manager, R.id.usernameshow));
        assertTrue(names(manager).contains("Night sky"));
        // Geometry belongs to the user astral, as the last test shows, so it is missing here,
        // while Night sky appears for this user but not for astral.
        assertFalse(names(manager).contains("Geometry"));

        manager.findViewById(R.id.addnewbtn).performClick();
        // The first dialog choice picks the local preset saved above, and the empty description
        // typed next is shown as "-" when the row is tapped later.
        Host.choose(0);
        Host.type("");
        // The upload ends with the screen starting itself again, and opening that intent shows the
        // list as the server now holds it.
        manager = open(Host.next(OnlinePresetManagerView.class));
        assertTrue(names(manager).contains("Evening"));
        // A fresh main screen's online list must show the same upload, so the preset is public and
        // not just listed for its owner.
        Host.start().findViewById(R.id.onlineView).performClick();
        OnlinePresetView online = Host.follow(OnlinePresetView.class);
        ListView list = online.findViewById(R.id.listview);
        Host.waitFor(() -> list.getAdapter() != null);
        assertTrue(Host.rows(list, R.id.list).contains("Evening"));

        Host.tap(manager.findViewById(R.id.listview), names(manager).indexOf("Evening"));
        View popup = Host.popup();
        assertEquals("-", Host.text(popup, R.id.descriptiontxt));
        // Deleting also restarts the screen, and the reopened list no longer holds the preset.
        popup.findViewById(R.id.btn_delete).performClick();
        manager = open(Host.next(OnlinePresetManagerView.class));
        assertFalse(names(manager).contains("Evening"));
    }

    @Test
    public void aUserWithNoOnlinePresetsYetSeesAnEmptyListAndAddsTheFirst() {
        // A username with nothing on the server must still give an open screen with an empty list,
        // not the failure path.
        Host.app().getSharedPreferences("setting", 0).edit().putString("username", "newcomer").apply();
        Host.savePreset("Evening", new String[]{"103", "7", "4"});
        OnlinePresetManagerView manager = open(new Intent(Host.app(), OnlinePresetManagerView.class));
        assertFalse(manager.isFinishing());
        assertEquals(List.of(), names(manager));
        manager.findViewById(R.id.addnewbtn).performClick();
        Host.choose(0);
        Host.type("");
        assertEquals(List.of("Evening"), names(open(Host.next(OnlinePresetManagerView.class))));
    }

    @Test
    public void anUnreachableServerShowsAToastAndClosesTheScreen() {
        PresetServer.stop();
        // open returns once the screen is finishing, so this checks that a failed request closes
        // the screen, with the toast text checked next.
        assertTrue(open(new Intent(Host.app(), OnlinePresetManagerView.class)).isFinishing());
        assertEquals("Cannot connect to the server", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void removeForgetsTheSavedUserAndBackReturnsToTheOnlineList() {
        Host.app().getSharedPreferences("setting", 0).edit().putString("username", "astral").apply();
        OnlinePresetManagerView manager = open(new Intent(Host.app(), OnlinePresetManagerView.class));
        assertEquals(List.of("Geometry", "Ocean waves"), names(manager));
        // Remove writes "0" as the username and moves on to OnlinePresetView; the back key below
        // leads to the same screen.
        manager.findViewById(R.id.removeid).performClick();
        assertEquals("0", Host.app().getSharedPreferences("setting", 0).getString("username", null));
        Host.next(OnlinePresetView.class);

        manager = open(new Intent(Host.app(), OnlinePresetManagerView.class));
        // onKeyDown is called directly with a back key event because the test has no real key
        // input.
        manager.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(manager.isFinishing());
        Host.next(OnlinePresetView.class);
    }
}
