/*
 * Loads every cusprogram row once, at creation, into parallel lists. A list position therefore
 * indexes the same preset's id, name and date. The saved device name decides where Play leads.
 * System back and the return button both start a new MainView and finish this screen.
 */
package com.nortatra.astralstar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

/**
 * Lists the saved presets with their dates. A tap offers Play and Edit, and the add button opens an
 * empty editor. The editor returns by starting a new PresetView, so this screen finishes when it
 * opens it; PresetPlayView returns with finish(), so this screen stays under it.
 */
public class PresetView extends AppCompatActivity {

    /**
     * Filled from columns 0, 1 and 2 of each row in query order. Index i of all three lists
     * belongs to list position i.
     */
    private final ArrayList<String> preid = new ArrayList<>();
    private final ArrayList<String> prename = new ArrayList<>();
    private final ArrayList<String> predate = new ArrayList<>();
    /**
     * Holds "None" when no device has been saved. It is read only in onCreate, so a device chosen
     * later is seen only by a new instance.
     */
    private String ble;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        ble = prefs.getString("ble", "None");
        SysFunc.setLang(this, prefs.getInt("lang", 0));
        setContentView(R.layout.activity_preset);

        // Try-with-resources closes the cursor, then the database, then the helper, so the lists
        // are complete before the adapter is built. Columns are read by position from SELECT *, so
        // they follow the table's column order.
        try (DBCustom dbCustom = new DBCustom(this);
             SQLiteDatabase db = dbCustom.getReadableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null)) {
            while (cursor.moveToNext()) {
                preid.add(cursor.getString(0));
                prename.add(cursor.getString(1));
                predate.add(cursor.getString(2));
            }
        }

        ListView list_viewcate = findViewById(R.id.listview);
        // The adapter gets only names and dates; ids stay in preid for the intents.
        list_viewcate.setAdapter(new SysFunc.CustomAdapterPreset(this, prename, predate));
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> presetoption(position));

        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        addnewbtn.setOnClickListener(v -> {
            startActivity(new Intent(PresetView.this, PresetCreateView.class));
            finish();
        });

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> backToMain());
        // Registered with this activity as lifecycle owner, so system back also returns to
        // MainView instead of only finishing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                backToMain();
            }
        });
    }

    // MainView finished itself when it opened this screen.
    private void backToMain() {
        startActivity(new Intent(PresetView.this, MainView.class));
        finish();
    }

    private void presetoption(int p) {
        // Play is item 0 and Edit is item 1, and the value of which follows this order.
        final CharSequence[] items = {getResources().getString(R.string.play), getResources().getString(R.string.edit)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, prename.get(p)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items), (dialog, which) -> {
            dialog.dismiss();
            if (which == 1) {
                openPreset(PresetCreateView.class, p);
                finish();
            } else if ("None".equals(ble)) {
                // No device chosen yet: the search screen returns by starting a fresh MainView.
                Intent intent = new Intent(PresetView.this, BluetoothSearchView.class);
                // This is the same devscn value 0 that HomeTest expects from MainView's symBtn
                // when no device is saved.
                intent.putExtra("devscn", 0);
                startActivity(intent);
                finish();
            } else {
                // This branch does not finish, so the list stays beneath the player.
                openPreset(PresetPlayView.class, p);
            }
        });
        builder.show();
    }

    /**
     * Passes the tapped row's id and name as strings under presetid and presetname.
     */
    private void openPreset(Class<?> screen, int p) {
        Intent intent = new Intent(PresetView.this, screen);
        intent.putExtra("presetid", preid.get(p));
        intent.putExtra("presetname", prename.get(p));
        startActivity(intent);
    }
}
