/*
 * Lets the user build or edit a preset: an ordered list of symbols, each with a color number and a
 * time. The entries live in four parallel lists (symID, symName, symColor, symTime) that must stay
 * index-aligned, so every add, remove and swap below touches all four. When started with a
 * "presetid" extra, it loads that preset's rows from cuselement. Otherwise the list starts empty.
 * Symbols are added through a library dialog followed by a multi-select symbol dialog. Tapping a
 * row opens options, and a long-press drag swaps two rows. Saving writes one cusprogram row plus
 * one cuselement row per entry, then opens PresetView.
 */
package com.nortatra.astralstar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PresetCreateView extends AppCompatActivity {
    /**
     * Entry symbol ids. Index i here, in symName, symColor and symTime describes the same row
     * shown in list_viewcate.
     */
    private final ArrayList<String> symID = new ArrayList<>();
    private final ArrayList<String> symName = new ArrayList<>();
    /**
     * Color number per entry: 1 for a new entry, otherwise the picked swatch position plus one
     * (see chooselaser).
     */
    private final ArrayList<Integer> symColor = new ArrayList<>();
    /**
     * Time per entry: 8 for a new entry, otherwise whatever settimeitem accepted.
     */
    private final ArrayList<Integer> symTime = new ArrayList<>();
    private ListView list_viewcate;
    /**
     * Library ids and display names for the library dialog, index-aligned with its rows so the
     * clicked position maps to both.
     */
    private final ArrayList<String> libidlist = new ArrayList<>();
    private final ArrayList<String> libnamelist = new ArrayList<>();
    /**
     * Symbol ids and names for the symbol dialog of the library last opened, index-aligned with
     * that dialog's rows.
     */
    private final ArrayList<String> symidlist = new ArrayList<>();
    private final ArrayList<String> symnamelist = new ArrayList<>();
    private int lang;
    /**
     * Position picked up by the last long-press; -1 means no drag is pending.
     */
    private int draggedItemPosition = -1;
    /**
     * Whether category "2" libraries are offered; mirrored to the "vnstar" preference.
     */
    private boolean vnstar = false;
    /**
     * presetid is null when creating a new preset and holds the existing cus_id when editing.
     */
    private String presetid, presetnames;


    @SuppressLint({"DefaultLocale", "Range", "ClickableViewAccessibility"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        lang = prefs.getInt("lang", 0);
        vnstar = prefs.getBoolean("vnstar", false);
        // Called before setContentView, so whatever it sets is in place when the layout is
        // inflated.
        SysFunc.setLang(this, lang);
        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        presetnames = intent.getStringExtra("presetname");
        setContentView(R.layout.activity_presetcreate);

        SwitchMaterial vnsw = findViewById(R.id.vnsw);
        vnsw.setUseMaterialThemeColors(false);
        vnsw.setChecked(vnstar);
        // The preference is written at once, so the choice also applies the next time this screen
        // opens; it only changes what the next popupLibrary call lists.
        vnsw.setOnCheckedChangeListener((buttonView, isChecked) -> {
            vnstar = isChecked;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("vnstar", vnstar);
            editor.apply();
        });

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        // Leaves without saving, so unsaved edits are dropped; back press below does the same.
        returnbtn.setOnClickListener(v -> {
            startActivity(new Intent(PresetCreateView.this, PresetView.class));
            finish();
        });

        FloatingActionButton savebtn = findViewById(R.id.savebtn);
        savebtn.setOnClickListener(v -> {
            // An empty list is never saved and only shows a snackbar.
            if (!symID.isEmpty()) {
                // A new preset first asks for a name. An edited preset deletes its old rows, then
                // saves again under its old name, so it is stored under whatever cus_id
                // listsavetodb reads back.
                if (presetid == null) {
                    insertPresetName();
                } else {
                    deletefun(presetid);
                    listsavetodb(presetnames);
                }
            } else {
                SysFunc.showSnackbar(findViewById(android.R.id.content),
                        getResources().getString(R.string.presetempty));
            }
        });

        list_viewcate = findViewById(R.id.listview);

        ImageButton addnewbtn = findViewById(R.id.addnewbtn);
        addnewbtn.setOnClickListener(v -> {
            popupLibrary();
        });

        // Only an existing preset is loaded here; for a new one the adapter and the click and drag
        // listeners are first set when listviewcre runs after adding symbols.
        if (presetid != null) {
            TextView presetnameshow = findViewById(R.id.presetnameshow);
            presetnameshow.setText(presetnames);
            getpresetinfo();
            listviewcre();
        }

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                startActivity(new Intent(PresetCreateView.this, PresetView.class));
                finish();
            }
        });
    }

    private void getpresetinfo() {
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?", new String[]{presetid})) {
            // Columns 2, 3 and 4 of each row are read as symbol id, color and time; the last two
            // are parsed as ints, and a parse failure is caught and logged.
            if (cursor.moveToFirst()) {
                do {
                    symID.add(cursor.getString(2));
                    symColor.add(Integer.parseInt(cursor.getString(3)));
                    symTime.add(Integer.parseInt(cursor.getString(4)));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("SymbolList", "Error fetching symbol data", e);
        }
        // Names are looked up after the query closes, one per loaded id, in the current language.
        for (String sys : symID) {
            symName.add(SysFunc.getSymName(PresetCreateView.this, lang, sys));
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void listviewcre() {
        // Each call builds a new adapter over the same four lists and reattaches all listeners, so
        // callers use it after adding or removing entries.
        SysFunc.CustomAdapterIconColorPreset adapter = new SysFunc.CustomAdapterIconColorPreset(this, symName, symColor, symTime);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidate();
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> itemoption(symName.get(position), position));
        // Setup long-click to start dragging
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            draggedItemPosition = position;
            // Start drag and drop
            view.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
            return true;
        });

        // Setup drag listener for the ListView
        list_viewcate.setOnDragListener((v, event) -> {
            if (event.getAction() == DragEvent.ACTION_DROP) {
                // Get the position where the item is dropped
                int targetPosition = getPositionFromYCoordinate(event.getY());

                // Drops outside any visible row give -1 and are ignored; draggedItemPosition is
                // only reset after a successful swap.
                if (targetPosition >= 0 && targetPosition < symID.size() && draggedItemPosition != -1) {
                    // Swap the items in the data list
                    Collections.swap(symID, draggedItemPosition, targetPosition);
                    Collections.swap(symName, draggedItemPosition, targetPosition);
                    Collections.swap(symColor, draggedItemPosition, targetPosition);
                    Collections.swap(symTime, draggedItemPosition, targetPosition);
                    adapter.notifyDataSetChanged();
                    draggedItemPosition = -1;
                }
            }
            // Returning true for every event keeps the ListView receiving the drag through to the
            // drop.
            return true;
        });
    }

    /**
     * Maps a drop y coordinate to an adapter position by checking the visible children only.
     * Example: if the first visible position is 5 and y falls inside the third child (i = 2), the
     * result is 7. The bounds are strict, so a y exactly on a row edge, or below the last child,
     * returns -1.
     */
    private int getPositionFromYCoordinate(float y) {
        int firstVisiblePosition = list_viewcate.getFirstVisiblePosition();
        for (int i = 0; i < list_viewcate.getChildCount(); i++) {
            View child = list_viewcate.getChildAt(i);
            if (y > child.getTop() && y < child.getBottom()) {
                return firstVisiblePosition + i;
            }
        }
        return -1;
    }

    private void popupLibrary() {
        // Cleared on every open, so dialog positions line up with freshly read rows.
        libidlist.clear();
        libnamelist.clear();
        String lib_id, lib_cate, lib_name;
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getReadableDatabase()) {
            try (Cursor cursor = db.rawQuery("SELECT * FROM library", null)) {
                while (cursor.moveToNext()) {
                    lib_cate = cursor.getString(1);
                    lib_id = cursor.getString(0);
                    // The name columns follow each other per language. lang 0 reads column 2 here,
                    // and listsymbol reads column lang+3 from symbol.
                    lib_name = cursor.getString(lang + 2);
                    // Category "1" libraries are always listed; category "2" only when vnstar is
                    // on, with a "VN-" prefix that is also passed on as the next dialog's title.
                    if ("1".equals(lib_cate)) {
                        libidlist.add(lib_id);
                        libnamelist.add(lib_name);
                    } else if (vnstar && "2".equals(lib_cate)) {
                        libidlist.add(lib_id);
                        libnamelist.add("VN-" + lib_name);
                    }
                }
            }

        } catch (Exception e) {
            Log.e("ListViewCreation", "Error fetching library data", e);
        }

        final CharSequence[] itemsdata = libnamelist.toArray(new CharSequence[0]);
        final AlertDialog.Builder builder = new AlertDialog.Builder(PresetCreateView.this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.symlibrary)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, itemsdata), (dialog, which) -> {
            dialog.dismiss();
            // The clicked position indexes both parallel lists, giving the title and the library
            // id for the symbol dialog.
            listsymbol(libnamelist.get(which), libidlist.get(which));
        });
        builder.create();
        builder.show();
    }

    public void listsymbol(String title, String libid) {
        symidlist.clear();
        symnamelist.clear();
        try (DBLibrary dbHelper = new DBLibrary(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM symbol WHERE lib_id = ?", new String[]{libid})) {
            if (cursor.moveToFirst()) {
                do {
                    // Column 1 is the symbol id; the displayed name comes from the language
                    // column.
                    symidlist.add(cursor.getString(1));
                    symnamelist.add(cursor.getString(lang + 3));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Log.e("SymbolList", "Error fetching symbol data", e);
        }

        AlertDialog.Builder builderSingle = new AlertDialog.Builder(PresetCreateView.this);
        builderSingle.setCustomTitle(SysFunc.popupheading(this, title));
        ListView listView = new ListView(PresetCreateView.this);

        SysFunc.PopupDialogCustomAdapterColor adapterI = new SysFunc.PopupDialogCustomAdapterColor(
                this, symnamelist.toArray(new CharSequence[0]));
        listView.setAdapter(adapterI);
        builderSingle.setView(listView);

        builderSingle.setPositiveButton(getResources().getString(R.string.addselected), (dialog, which) -> {
            SparseBooleanArray selectedItems = adapterI.getCheckedItems();
            // Only keys whose value is true are added. SparseBooleanArray keeps its keys in
            // ascending order, so the chosen symbols are appended in the order they appear in the
            // dialog.
            for (int i = 0; i < selectedItems.size(); i++) {
                int position = selectedItems.keyAt(i);
                if (selectedItems.valueAt(i)) {
                    symID.add(symidlist.get(position));
                    // The stored name comes from SysFunc.getSymName for the id, not from the
                    // symnamelist text shown in the dialog.
                    symName.add(SysFunc.getSymName(PresetCreateView.this, lang, symidlist.get(position)));
                    symColor.add(1);
                    symTime.add(8);
                }
            }
            // Rebuilds the list so new entries appear and the listeners exist even for a preset
            // that started empty.
            listviewcre();
        });

        builderSingle.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builderSingle.create();
        builderSingle.show();
    }


    private void insertPresetName() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, getResources().getString(R.string.insertprename)));
        final EditText cusname = new EditText(this);
        cusname.setHint(getResources().getString(R.string.createpre));
        cusname.requestFocus();
        builder.setView(cusname);
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            dialog.dismiss();
            String cusnames = cusname.getText().toString().trim();
            // A blank name falls back to the default preset name string. Cancel saves nothing.
            if (cusnames.isEmpty()) cusnames = getResources().getString(R.string.createpre);
            listsavetodb(cusnames);
        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    private void listsavetodb(String cusname) {
        // Creation time text: full month name, two-digit day, four-digit year, then 24-hour hours
        // and minutes; it is stored in cus_temp1.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy HH:mm");
        Date now = new Date();
        String createtime = formatter.format(now);
        DBCustom db_select = new DBCustom(this);
        SQLiteDatabase db_action = db_select.getWritableDatabase();
        ContentValues value_db = new ContentValues();

        value_db.put("cus_name", cusname);
        value_db.put("cus_temp1", createtime);
        db_action.insert("cusprogram", null, value_db);
        // Stays 0 if the query fails or returns no rows.
        int get_cus_id = 0;
        try {
            Cursor cursor = db_action.rawQuery("SELECT * FROM cusprogram", null);
            cursor.moveToFirst();
            if (cursor.moveToFirst()) {
                // Each pass overwrites the value, so it ends holding column 0 of the last row the
                // query returns; that value becomes cus_id for every element row below.
                do {
                    get_cus_id = cursor.getInt(0);
                } while (cursor.moveToNext());
            }
            cursor.close();
        } catch (Exception ignore) {
        }

        // One cuselement row per entry, in current list order, so the saved order is the order
        // after any drags.
        for (int i = 0; i < symID.size(); i++) {
            ContentValues elevalue = new ContentValues();
            elevalue.put("cus_id", get_cus_id);
            elevalue.put("ele_symid", symID.get(i));
            elevalue.put("ele_color", symColor.get(i));
            elevalue.put("ele_time", symTime.get(i));
            db_action.insert("cuselement", null, elevalue);
        }
        // Closes the database, then shows a toast and returns to PresetView, so the screen ends
        // after every save.
        db_action.close();
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.saverepreset), Toast.LENGTH_LONG).show();
        startActivity(new Intent(PresetCreateView.this, PresetView.class));
        finish();
    }

    private void itemoption(String name, int p) {
        final CharSequence[] items = {getResources().getString(R.string.lightselection), getResources().getString(R.string.settime),
                getResources().getString(R.string.des),
                getResources().getString(R.string.removeop)};
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, name));
        // The position of the clicked option follows the items array: 0 color, 1 time, 2
        // description, 3 remove.
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(this, R.layout.itemlist_menu, items), (dialog, which) -> {
            dialog.dismiss();
            if (which == 0) {
                chooselaser(p, name);
            } else if (which == 1) {
                settimeitem(p, name);
            } else if (which == 2) {
                symDescription(symID.get(p), name);
            } else if (which == 3) {
                // Removal hits all four lists at the same index to keep them aligned, then the
                // adapter is rebuilt.
                symID.remove(p);
                symName.remove(p);
                symColor.remove(p);
                symTime.remove(p);
                listviewcre();
            }
        });
        builder.create();
        builder.show();
    }

    private void chooselaser(int p, String name) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, name));
        View view = getLayoutInflater().inflate(R.layout.lasercolor_selector_layout, null);
        GridView gridView = view.findViewById(R.id.gridViewColors);
        int[] colors = new int[]{
                Color.WHITE,   // White
                Color.RED,     // Red
                Color.GREEN,   // Green
                Color.BLUE,    // Blue
                Color.YELLOW,  // Yellow
                Color.MAGENTA, // Magenta
                Color.CYAN     // Cyan
        };
        // Swatch order matters: the stored number is position plus one, so white is 1 (the default
        // for new entries) and the fourth swatch, blue at position 3, stores 4.
        SysLaserColorSelector adapter = new SysLaserColorSelector(this, colors);
        gridView.setAdapter(adapter);
        builder.setView(view);
        // Create the dialog
        AlertDialog dialog = builder.create();
        // Set up the item click listener for the GridView
        gridView.setOnItemClickListener((parent, view1, position, id) -> {
            // Set the selected color
            symColor.set(p, position + 1);
            // Redraws visible rows so the new color shows without replacing the adapter.
            list_viewcate.invalidateViews();
            dialog.dismiss();
        });
        dialog.show();
    }

    private void settimeitem(int p, String name) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(SysFunc.popupheading(this, name));
        final EditText ptime = new EditText(this);
        ptime.setText(String.valueOf(symTime.get(p)));
        // A number-only field, so no sign can be typed and zero is accepted.
        ptime.setInputType(InputType.TYPE_CLASS_NUMBER);
        ptime.requestFocus();
        builder.setView(ptime);
        builder.setMessage(getResources().getString(R.string.settime));
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {
            String time = ptime.getText().toString().trim();
            // More than nine digits may not fit in an int.
            if (time.isEmpty() || time.length() > 9) {
                SysFunc.showSnackbar(findViewById(android.R.id.content),
                        getResources().getString(R.string.invalidinput));
            } else {
                symTime.set(p, Integer.parseInt(time));
                list_viewcate.invalidateViews();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        builder.show();
    }

    /**
     * Removes the preset header and its elements by cus_id; any error is ignored, and the list is
     * redrawn from the in-memory entries, which are untouched.
     */
    private void deletefun(String cusid) {
        try (DBCustom dbHelper = new DBCustom(this);
             SQLiteDatabase db = dbHelper.getWritableDatabase()) {
            db.delete("cusprogram", "cus_id LIKE ?", new String[]{cusid});
            db.delete("cuselement", "cus_id LIKE ?", new String[]{cusid});
        } catch (Exception ignore) {
        }
        listviewcre();
    }

    private void symDescription(String desitemid, String item) {
        // The description is looked up before the popup is built; any failure while building or
        // showing it is swallowed and nothing appears.
        String description = SysFunc.getSymDescription(this, lang, desitemid);
        View popupView;
        PopupWindow popupWindow;
        try {
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
            popupView = inflater.inflate(R.layout.item_dialogsymdescription, findViewById(R.id.popup_desitem));
            // Focusable popup sized to its content, centered on screen, closed only by its own
            // button or by touches outside it.
            popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
            TextView heading = popupView.findViewById(R.id.heading);
            heading.setText(item);
            TextView des = popupView.findViewById(R.id.descriptiontxt);
            des.setText(description);
            Button popup_closeBtn = popupView.findViewById(R.id.btn_close_popup);
            popup_closeBtn.setOnClickListener(v1 -> popupWindow.dismiss());
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
