/*
 * Fetches a list of presets from a web service, shows them in a searchable list, and lets the user
 * open a preset's description or save its items into the local database. The work runs in a fixed
 * order: onCreate reads the saved settings and starts the first fetch, and each network call runs
 * on the executor. The result is then posted back to the main thread through mainThreadHandler,
 * where views, dialogs and the database are touched. Preset ids, names and owners are held in
 * three lists that stay aligned by index. Filtered copies of those lists back both the adapter and
 * the click handler, so a clicked row maps to the right preset. If no device is stored under the
 * "ble" setting, a tap goes to the Bluetooth search screen instead of the description popup.
 */
package com.nortatra.astralstar;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlinePresetView extends AppCompatActivity {
    /**
     * Runs the three network fetches off the main thread; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    /**
     * Language index from settings; it drives both setLang and the server language code chosen in
     * the two switch statements.
     */
    private int lang;
    /**
     * Stored device value; the text "None" means no device is set, and item taps then redirect to
     * device search.
     */
    private String ble;
    /**
     * Full result of the last list fetch; index i of preid, prename and preowner describes the
     * same preset.
     */
    private final ArrayList<Integer> preid = new ArrayList<>();
    private final ArrayList<String> prename = new ArrayList<>();
    private final ArrayList<String> preowner = new ArrayList<>();
    /**
     * Subset of the full lists matching the search text, kept in the same index order; the adapter
     * displays prenameFiltered, and clicks read all three at the tapped position.
     */
    private final ArrayList<Integer> preidFiltered = new ArrayList<>();
    private final ArrayList<String> prenameFiltered = new ArrayList<>();
    private final ArrayList<String> preownerFiltered = new ArrayList<>();
    /**
     * Stays null until the first successful fetch builds it in listviewcreate, which filterData
     * relies on to skip early keystrokes.
     */
    private SysFunc.CustomAdapterIcon adapter;
    private ListView list_viewcate;
    /**
     * Shown while each fetch runs; cancelling it closes the whole activity.
     */
    private SysFunc.LoadingDialog loadingDialog;

    // Handler for main thread operations
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize the ExecutorService for background tasks
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        // Load application settings
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // A missing key gives 0, which later falls to the default branch and selects the "en"
        // server language.
        lang = preferences.getInt("lang", 0);
        ble = preferences.getString("ble", "None");

        // Applied before setContentView so the inflated layout picks up the chosen language's
        // strings.
        SysFunc.setLang(this, lang);
        setContentView(R.layout.activity_onlinepreset);

        // Initialize the loading dialog
        loadingDialog = new SysFunc.LoadingDialog(this);
        // Cancelling the loading dialog ends the screen rather than leaving an empty list behind
        // it.
        loadingDialog.setOnCancelListener(dialog -> finish());

        // Set up return button click listener
        FloatingActionButton returnBtn = findViewById(R.id.returnbtn);
        returnBtn.setOnClickListener(view -> finish());

        // Set up text change listener for search functionality
        EditText editSearch = findViewById(R.id.editsearch);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Not used
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke, so the list narrows while the user types without
                // waiting for the text to settle.
                filterData(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Not used
            }
        });

        // Initialize the ListView
        list_viewcate = findViewById(R.id.listview);
        // Starts the asynchronous list fetch; the adapter is attached only later, once the data
        // arrives.
        listviewcre();

        // Handle back press using OnBackPressedDispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back simply closes this screen, the same as the return button.
                finish();
            }
        });
    }

    /**
     * Filters the data based on the search query.
     *
     * @param query The search query.
     */
    private void filterData(String query) {
        // Until the first fetch has filled the lists and made the adapter, there is nothing to
        // filter.
        if (adapter == null) return;
        // Both sides are lowercased and the query trimmed, so "  Sun " matches "Sunrise" and
        // "midsun" but stray spaces do not block a match.
        query = query.toLowerCase().trim();

        prenameFiltered.clear();
        preidFiltered.clear();
        preownerFiltered.clear();

        // Clearing then refilling the filtered lists in place keeps the adapter pointed at the
        // same list object, so notifyDataSetChanged alone redraws it.
        if (query.isEmpty()) {
            // If query is empty, add all original items
            prenameFiltered.addAll(prename);
            preidFiltered.addAll(preid);
            preownerFiltered.addAll(preowner);
        } else {
            // Filter items based on the query
            for (int i = 0; i < prename.size(); i++) {
                // The same index i is used to copy the id and owner, keeping the three filtered
                // lists aligned for the click handler.
                String item = prename.get(i);
                if (String.valueOf(item).toLowerCase().contains(query)) {
                    prenameFiltered.add(prename.get(i));
                    preidFiltered.add(preid.get(i));
                    preownerFiltered.add(preowner.get(i));
                }
            }
        }

        // Required because the adapter holds prenameFiltered by reference and is not told
        // otherwise that its contents changed.
        adapter.notifyDataSetChanged();
    }

    /**
     * Initializes and populates the ListView by fetching data from the server.
     */
    private void listviewcre() {
        // Resets the id and name lists before the new fetch appends to them.
        preid.clear();
        prename.clear();

        // Shown before the background task starts; both the success and failure paths dismiss it
        // on the main thread.
        loadingDialog.showDialog();

        // Run network operations on a background thread
        executor.execute(() -> {
            try {
                // Determine the language code to send to the server
                String langCode;
                // Maps the language index to the server's language parameter, so lang 3 sends
                // "jp", while 0 or any value above 10 sends "en".
                switch (lang) {
                    case 1:
                        langCode = "cns";
                        break;
                    case 2:
                        langCode = "cnt";
                        break;
                    case 3:
                        langCode = "jp";
                        break;
                    case 4:
                        langCode = "ru";
                        break;
                    case 5:
                        langCode = "hu";
                        break;
                    case 6:
                        langCode = "fr";
                        break;
                    case 7:
                        langCode = "de";
                        break;
                    case 8:
                        langCode = "nl";
                        break;
                    case 9:
                        langCode = "ar";
                        break;
                    case 10:
                        langCode = "th";
                        break;
                    default:
                        langCode = "en";
                        break;
                }

                // The response is expected to be a JSON array of objects holding preset_id,
                // preset_owner and preset_name.
                URL apiUrl = new URL("https://presets.example/fetch_presets.php?language=" + langCode);
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000); // 5 seconds for connection
                urlConnection.setReadTimeout(5000); // 5 seconds for reading

                // Any status other than 200 is turned into an exception, so it reaches the same
                // toast-and-close path as a network or parse failure.
                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;

                // Lines are joined without separators, which is enough for JSON because line
                // breaks inside it are insignificant.
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONArray jsonArray = new JSONArray(result.toString());
                // An empty list is treated as a failure, so the user sees the connection error and
                // the screen closes instead of showing an empty list.
                if (jsonArray.length() == 0) {
                    throw new Exception("Empty JSON array received");
                }

                // A missing key or wrong type in any element throws JSONException, which aborts
                // the whole list and closes the screen.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject element = jsonArray.getJSONObject(i);
                    int presetId = element.getInt("preset_id");
                    String presetOwner = element.getString("preset_owner");
                    String presetName = element.getString("preset_name");

                    preid.add(presetId);
                    preowner.add(presetOwner);
                    prename.add(presetName);
                }

                // Initialize filtered lists
                preidFiltered.addAll(preid);
                prenameFiltered.addAll(prename);
                preownerFiltered.addAll(preowner);

                // Update UI on the main thread
                mainThreadHandler.post(() -> {
                    // The adapter is created only here, on the main thread, once the lists are
                    // filled.
                    listviewcreate();
                    loadingDialog.dismissDialog();
                });

            } catch (Exception e) {
                // Log the error
                Log.e("OnlinePresetView", "Error fetching presets", e);

                // Handle error and update UI on the main thread
                mainThreadHandler.post(() -> {
                    Toast.makeText(OnlinePresetView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismissDialog();
                    // A failed list fetch leaves nothing to show, so the activity is closed after
                    // the toast.
                    finish();
                });
            }
        });
    }

    /**
     * Sets up the ListView with the adapter and click listener.
     */
    private void listviewcreate() {
        // The adapter is given the filtered names list itself, so later filterData changes show up
        // after notifyDataSetChanged.
        adapter = new SysFunc.CustomAdapterIcon(this, prenameFiltered, null, null);
        list_viewcate.setAdapter(adapter);
        list_viewcate.invalidateViews();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // With no stored device the user is sent to device search, passing devscn 0, and this
            // screen is finished.
            if ("None".equals(ble)) {
                Intent i = new Intent(OnlinePresetView.this, BluetoothSearchView.class);
                i.putExtra("devscn", 0);
                startActivity(i);
                finish();
            } else {
                // The position refers to the filtered lists, so the preset stays correct while a
                // search is active.
                showBasicDescription(preidFiltered.get(position), prenameFiltered.get(position), preownerFiltered.get(position));
            }
        });
    }

    /**
     * Fetches and displays the basic description of a preset.
     *
     * @param presetId    The ID of the preset.
     * @param presetName  The name of the preset.
     * @param presetOwner The owner of the preset.
     */
    private void showBasicDescription(int presetId, String presetName, String presetOwner) {
        // Loading runs on the same executor as the list fetch; a failure here also closes the
        // activity through the catch below.
        loadingDialog.showDialog();

        // Run network operations on a background thread
        executor.execute(() -> {
            try {
                // Determine the language code to send to the server
                String langCode;
                switch (lang) {
                    case 1:
                        langCode = "cns";
                        break;
                    case 2:
                        langCode = "cnt";
                        break;
                    case 3:
                        langCode = "jp";
                        break;
                    case 4:
                        langCode = "ru";
                        break;
                    case 5:
                        langCode = "hu";
                        break;
                    case 6:
                        langCode = "fr";
                        break;
                    case 7:
                        langCode = "de";
                        break;
                    case 8:
                        langCode = "nl";
                        break;
                    case 9:
                        langCode = "ar";
                        break;
                    case 10:
                        langCode = "th";
                        break;
                    default:
                        langCode = "en";
                        break;
                }

                // The response is expected to be a JSON array whose first object carries
                // preset_description; any further elements are ignored.
                URL apiUrl = new URL("https://presets.example/fetch_presetsdes.php?presetid=" + presetId + "&language=" + langCode);
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000); // 5 seconds for connection
                urlConnection.setReadTimeout(5000); // 5 seconds for reading

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONArray jsonArray = new JSONArray(result.toString());
                if (jsonArray.length() == 0) {
                    throw new Exception("Empty JSON array received");
                }

                // One-element array so the value can be read inside the lambda posted to the main
                // thread, which needs an effectively final variable.
                final String[] description = {null};
                JSONObject element = jsonArray.getJSONObject(0);
                // A missing description is sent to the same failure path as a network error rather
                // than showing an empty popup.
                if (element.has("preset_description")) {
                    description[0] = element.getString("preset_description");
                } else {
                    throw new Exception("preset_description not found in the JSON response");
                }

                // Update UI on the main thread
                mainThreadHandler.post(() -> {
                    loadingDialog.dismissDialog();

                    try {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                        View popupView = inflater.inflate(R.layout.item_dialogdescription, findViewById(R.id.popup_desitem));

                        int width = LinearLayout.LayoutParams.WRAP_CONTENT;
                        int height = LinearLayout.LayoutParams.WRAP_CONTENT;
                        boolean focusable = true;

                        // The last argument makes the popup focusable, so it takes touches and can
                        // be dismissed from outside.
                        final PopupWindow popupWindow = new PopupWindow(popupView, width, height, focusable);
                        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

                        // Set preset name and owner
                        TextView txtName = popupView.findViewById(R.id.presetname);
                        txtName.setText(presetName);

                        TextView txtOwner = popupView.findViewById(R.id.presetowner);
                        // org.json returns the text "null" for a JSON null owner, so that value is
                        // skipped and the field keeps its layout text.
                        if (!Objects.equals(presetOwner, "null")) {
                            txtOwner.setText(presetOwner);
                        }

                        // Set preset description
                        TextView txtDescription = popupView.findViewById(R.id.descriptiontxt);
                        txtDescription.setText(description[0]);

                        // Handle save button click
                        Button btnSave = popupView.findViewById(R.id.btn_save);
                        btnSave.setOnClickListener(v -> {
                            popupWindow.dismiss();
                            // The id is passed as text because getdatapreset inserts it straight
                            // into the item query.
                            getdatapreset(String.valueOf(presetId), presetName);
                        });

                        // Handle play button click
                        Button btnPlay = popupView.findViewById(R.id.btn_upload_popup);
                        btnPlay.setOnClickListener(v -> {
                            popupWindow.dismiss();
                            Intent i = new Intent(OnlinePresetView.this, OnlinePresetPlayView.class);
                            // The play screen gets the id as an int extra under "presetid", plus
                            // the name.
                            i.putExtra("presetid", presetId);
                            i.putExtra("presetname", presetName);
                            startActivity(i);
                        });

                        // Handle close button click
                        Button close_popup = popupView.findViewById(R.id.btn_close_popup);
                        close_popup.setOnClickListener(v -> popupWindow.dismiss());

                    } catch (Exception e) {
                    }
                });

            } catch (Exception e) {
                // Log the error
                Log.e("OnlinePresetView", "Error fetching preset description", e);

                // Handle error and update UI on the main thread
                mainThreadHandler.post(() -> {
                    Toast.makeText(OnlinePresetView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismissDialog();
                    finish();
                });
            }
        });
    }

    /**
     * Retrieves preset data from the server and saves it locally.
     *
     * @param presetId    The ID of the preset.
     * @param presetName  The name of the preset.
     */
    private void getdatapreset(String presetId, String presetName) {
        ArrayList<String> itemSyms = new ArrayList<>();
        ArrayList<Integer> itemColors = new ArrayList<>();
        ArrayList<Integer> itemSeconds = new ArrayList<>();

        loadingDialog.showDialog();

        // Run network operations on a background thread
        executor.execute(() -> {
            try {
                // Each array element must hold item_sym, item_color and item_sec; these become the
                // rows saved under the new program.
                URL apiUrl = new URL("https://presets.example/fetch_presetitem.php?presetid=" + presetId);
                HttpURLConnection urlConnection = (HttpURLConnection) apiUrl.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(5000); // 5 seconds for connection
                urlConnection.setReadTimeout(5000); // 5 seconds for reading

                int responseCode = urlConnection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                StringBuilder result = new StringBuilder();
                String line;

                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();

                JSONArray jsonArray = new JSONArray(result.toString());
                if (jsonArray.length() == 0) {
                    throw new Exception("Empty JSON array received");
                }

                // Items are buffered in three aligned lists so no database write happens until the
                // whole response has parsed.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject element = jsonArray.getJSONObject(i);
                    String itemSym = element.getString("item_sym");
                    int itemColor = element.getInt("item_color");
                    int itemSec = element.getInt("item_sec");

                    itemSyms.add(itemSym);
                    itemColors.add(itemColor);
                    itemSeconds.add(itemSec);
                }

                // Update UI on the main thread after data fetching
                mainThreadHandler.post(() -> {
                    // Creation time stored as text: full month name, two-digit day, four-digit
                    // year and 24-hour time, using the device's default locale.
                    String cdt = new SimpleDateFormat("MMMM dd, yyyy HH:mm").format(new Date());

                    DBCustom dbCustom = new DBCustom(OnlinePresetView.this);
                    SQLiteDatabase db = dbCustom.getWritableDatabase();
                    ContentValues values = new ContentValues();

                    values.put("cus_name", presetName);
                    values.put("cus_temp1", cdt);

                    // Adds the program header row first; its id is needed as cus_id for every
                    // element row below.
                    db.insert("cusprogram", null, values);

                    int key = 0;

                    // Retrieve the latest cus_id
                    try {
                        // key ends up holding column 0 of the last row the cursor visits, and
                        // stays 0 if the query finds no rows or throws.
                        Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null);
                        cursor.moveToFirst();
                        if (cursor.moveToFirst()) {
                            do {
                                key = cursor.getInt(0);
                            } while (cursor.moveToNext());
                        }
                        cursor.close();
                    } catch (Exception e) {
                    }

                    // Insert elements
                    for (int i = 0; i < itemSyms.size(); i++) {
                        ContentValues ret = new ContentValues();
                        // Every element row is linked to the program by the key found above, and
                        // elements are inserted in the server's order.
                        ret.put("cus_id", key);
                        ret.put("ele_symid", itemSyms.get(i));
                        ret.put("ele_color", itemColors.get(i));
                        ret.put("ele_time", itemSeconds.get(i));
                        db.insert("cuselement", null, ret);
                    }

                    // Closing the database here ends this save; each save opens its own DBCustom
                    // connection.
                    db.close();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saverepreset), Toast.LENGTH_LONG).show();
                    loadingDialog.dismissDialog();
                });

            } catch (Exception e) {
                // Log the error
                Log.e("OnlinePresetView", "Error fetching presets", e);
                // Unlike the other two fetches, a failed save leaves the activity open and only
                // shows the toast.
                mainThreadHandler.post(() -> {
                    Toast.makeText(OnlinePresetView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismissDialog();
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets tasks already queued finish but accepts no new ones; their posted UI work
        // can still arrive after this call.
        executor.shutdown(); // Shutdown the ExecutorService when activity is destroyed
    }
}
