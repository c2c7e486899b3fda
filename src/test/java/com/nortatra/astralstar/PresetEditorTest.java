/*
 * Tests PresetCreateView, the editor that builds a preset from library symbols and stores it in
 * the cusprogram and cuselement tables. Symbols are added through two dialogs, first the library
 * and then a list of checkboxes, which add drives. A tap on a row opens a menu; the tests use
 * choice 0 for colour, 1 for time and 3 to remove the row. Saving asks for a name, writes the
 * preset and returns to PresetView, while opening with presetid and presetname edits a stored
 * preset in place. Errors show as a snackbar, read through snackbar.
 */
package com.nortatra.astralstar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.DragEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PresetEditorTest {

    /**
     * Reached through MainView and PresetView in setUp; one test replaces it with an editor opened
     * on a stored preset.
     */
    private PresetCreateView editor;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        Host.phone();
        Host.start().findViewById(R.id.presetView).performClick();
        Host.follow(PresetView.class).findViewById(R.id.addnewbtn).performClick();
        editor = Host.follow(PresetCreateView.class);
        list = editor.findViewById(R.id.listview);
    }

    /** Adds the symbols at positions of the library at position library, through the two dialogs. */
    private void add(int library, int... positions) {
        editor.findViewById(R.id.addnewbtn).performClick();
        Host.choose(library);
        AlertDialog symbols = ShadowAlertDialog.getLatestAlertDialog();
        // The symbols dialog's list is found among its window's views, and each wanted row is
        // ticked on the checkbox of the view the adapter returns for that position.
        ListView choices = Host.find(symbols.getWindow().getDecorView(), ListView.class);
        for (int position : positions) {
            Host.find(choices.getAdapter().getView(position, null, choices), CheckBox.class).setChecked(true);
        }
        symbols.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs pending work so the new rows are in the list before the caller reads it.
        Host.pass(0);
    }

    private String snackbar() {
        // Time is moved on first so the snackbar is showing before its text view is looked up.
        Host.pass(100);
        return ((TextView) editor.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void buildsAPresetFromLibrarySymbolsAndSavesItUnderItsName() {
        // Library 1 positions 0 and 2 are Circle and Triangle, which the final query shows as
        // symbol ids 201 and 203.
        add(1, 0, 2);
        assertEquals(List.of("Circle", "Triangle"), Host.rows(list, R.id.list));
        Host.tap(list, 0);
        Host.choose(1);
        Host.type("5");
        assertEquals("5 Seconds", Host.rows(list, R.id.num).get(0));
        Host.tap(list, 1);
        Host.choose(0);
        GridView colours = Host.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), GridView.class);
        // Grid item 1 turns the row red and is stored as colour 2.
        shadowOf(colours).performItemClick(1);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(Color.RED, ((TextView) row.findViewById(R.id.list)).getCurrentTextColor());

        // The Comet added here is removed again with choice 3, so the list goes back to the two
        // rows.
        add(0, 1);
        Host.tap(list, 2);
        Host.choose(3);
        assertEquals(List.of("Circle", "Triangle"), Host.rows(list, R.id.list));

        editor.findViewById(R.id.savebtn).performClick();
        Host.type("Evening");
        ListView saved = Host.follow(PresetView.class).findViewById(R.id.listview);
        assertEquals(List.of("Evening"), Host.rows(saved, R.id.prename));
        // The date column must have a month word, a two-digit day, a four-digit year and
        // hours:minutes.
        assertTrue(Host.rows(saved, R.id.predate).get(0).matches("\\w+ \\d\\d, \\d{4} \\d\\d:\\d\\d"));
        List<String> presets = Host.query("SELECT cus_id, cus_name FROM cusprogram");
        assertEquals(1, presets.size());
        assertTrue(presets.get(0).endsWith("|Evening"));
        // Circle keeps the default colour 1 with the time 5 set above, and Triangle keeps the
        // default time 8 with colour 2.
        assertEquals(List.of("201|1|5", "203|2|8"), Host.query(
                "SELECT ele_symid, ele_color, ele_time FROM cuselement WHERE cus_id = ?", presets.get(0).split("\\|")[0]));
    }

    @Test
    public void aLongPressDragsARowOntoAnother() {
        // Library 0 positions 0, 1 and 2 give Star, Comet and Moon.
        add(0, 0, 1, 2);
        Host.pass(0);
        View dragged = list.getChildAt(0);
        // A long press on row 0 starts the drag.
        list.getOnItemLongClickListener().onItemLongClick(list, dragged, 0, 0);
        View target = list.getChildAt(2);
        // The drop event is built by reflection, with ACTION_DROP at the vertical middle of row 2.
        DragEvent drop = ReflectionHelpers.callConstructor(DragEvent.class);
        ReflectionHelpers.setField(drop, "mAction", DragEvent.ACTION_DROP);
        ReflectionHelpers.setField(drop, "mY", (target.getTop() + target.getBottom()) / 2f);
        // The list's drag listener is read from its internal listener field and called directly
        // with the drop.
        View.OnDragListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(list, "mListenerInfo"), "mOnDragListener");
        listener.onDrag(list, drop);
        // Star and Moon trade places, while Comet stays in the middle.
        assertEquals(List.of("Moon", "Comet", "Star"), Host.rows(list, R.id.list));
    }

    @Test
    public void editingReplacesTheStoredPreset() {
        // Each array is one step as symbol id, colour and time.
        String id = Host.savePreset("Evening", new String[]{"101", "1", "4"}, new String[]{"102", "3", "6"});
        Intent intent = new Intent(Host.app(), PresetCreateView.class).putExtra("presetid", id).putExtra("presetname", "Evening");
        editor = Robolectric.buildActivity(PresetCreateView.class, intent).setup().get();
        list = editor.findViewById(R.id.listview);
        assertEquals("Evening", Host.text(editor, R.id.presetnameshow));
        assertEquals(List.of("Star", "Comet"), Host.rows(list, R.id.list));
        Host.tap(list, 0);
        // Row 0 is removed before saving.
        Host.choose(3);
        editor.findViewById(R.id.savebtn).performClick();
        // One preset named Evening remains, and its only step is the one kept, so saving replaces
        // the old steps rather than adding to them.
        assertEquals(1, Host.query("SELECT * FROM cusprogram WHERE cus_name = 'Evening'").size());
        assertEquals(List.of("102|3|6"), Host.query("SELECT ele_symid, ele_color, ele_time FROM cuselement"));
    }

    @Test
    public void anEmptyTimeIsRefusedAndKeepsTheOldOne() {
        add(0, 0);
        Host.tap(list, 0);
        Host.choose(1);
        // A blank time is refused, and the row keeps the default 8 seconds.
        Host.type(" ");
        assertEquals("Invalid input", snackbar());
        assertEquals("8 Seconds", Host.rows(list, R.id.num).get(0));
    }

    @Test
    public void anEmptyPresetIsNotSaved() {
        editor.findViewById(R.id.savebtn).performClick();
        assertEquals("The preset is empty", snackbar());
        assertEquals(List.of(), Host.query("SELECT * FROM cusprogram"));
    }

    @Test
    public void aBlankNameGivesTheDefaultName() {
        add(0, 0);
        editor.findViewById(R.id.savebtn).performClick();
        // A name made only of spaces is saved as "New preset".
        Host.type("  ");
        assertEquals(List.of("New preset"), Host.query("SELECT cus_name FROM cusprogram"));
    }
}
