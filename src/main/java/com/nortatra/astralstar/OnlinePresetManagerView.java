/*
 * Lists the signed-in user's presets stored on a remote server and lets the user upload a local
 * preset or delete a remote one. Settings read in onCreate (language, Bluetooth device, username)
 * drive every request. Network and database work runs on the executor, and results return to the
 * UI through mainThreadHandler. The list and the description popup are filled from the parallel
 * preid/prename lists. Uploading or deleting finishes with a restart of this activity from its own
 * intent, so onCreate fetches the list again.
 */
package com.nortatra.astralstar;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class OnlinePresetManagerView extends AppCompatActivity {
    private String username;
    private String ble;
    private int lang;
    private ListView list_viewcate;
    /**
     * Parallel to prename: index i of both lists belongs to row i of the list view, so every add
     * must go to both lists in the same order.
     */
    private final ArrayList<Integer> preid = new ArrayList<>();
    private final ArrayList<String> prename = new ArrayList<>();
    /**
     * Runs every HTTP call and the element query; it is shut down in onDestroy.
     */
    private ExecutorService executor;
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private SysFunc.LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // One thread per available core, so a fetch and an upload can overlap.
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        final SharedPreferences sharedPreferences = getApplicationContext()
                .getSharedPreferences("setting", Context.MODE_PRIVATE);

        // The defaults stand for unset values: lang 0 maps to English below, ble "None" means no
        // device is chosen, and username "0" is also the value written by the remove button.
        lang = sharedPreferences.getInt("lang", 0);
        ble = sharedPreferences.getString("ble", "None");
        username =  sharedPreferences.getString("username", "0");

        SysFunc.setLang(this, lang);

        setContentView(R.layout.activity_onlinepresetmanager);

        TextView usernameshow = findViewById(R.id.usernameshow);

        usernameshow.setText(username);

        loadingDialog = new SysFunc.LoadingDialog(OnlinePresetManagerView.this);
        // Cancelling the loading dialog closes this screen and goes back to OnlinePresetView
        // rather than leaving an empty list.
        loadingDialog.setOnCancelListener(dialog -> {

            finish();

            Intent intent = new Intent(OnlinePresetManagerView.this, OnlinePresetView.class);
            startActivity(intent);

        });

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);

        returnbtn.setOnClickListener(v -> {
            finish();
            Intent intent = new Intent(OnlinePresetManagerView.this, OnlinePresetView.class);
            startActivity(intent);
        });


        ImageButton removeid = findViewById(R.id.removeid);

        removeid.setOnClickListener(v -> {

            // Signs out by resetting both stored keys to "0", then returns to OnlinePresetView.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("usercode", "0");
            editor.putString("username", "0");
            editor.apply();

            finish();

            Intent intent = new Intent(OnlinePresetManagerView.this, OnlinePresetView.class);
            startActivity(intent);

        });

        ImageButton addnewbtn = findViewById(R.id.addnewbtn);

        addnewbtn.setOnClickListener(v -> {

            popupPreset();
        });

        list_viewcate = findViewById(R.id.listview);

        listviewcre();

    }

    private void listviewcre(){

        // Cleared first so a second fetch does not append duplicates to the lists.
        preid.clear();
        prename.clear();

        loadingDialog.showDialog();

        executor.execute(() -> {
            try {
                // Maps the stored language index to the server's code, e.g. lang 3 gives "jp"; 0
                // and any value outside 1 to 10 give "en".
                String lan = switch (lang) {
                    case 1 -> "cns";
                    case 2 -> "cnt";
                    case 3 -> "jp";
                    case 4 -> "ru";
                    case 5 -> "hu";
                    case 6 -> "fr";
                    case 7 -> "de";
                    case 8 -> "nl";
                    case 9 -> "ar";
                    case 10-> "th";
                    default -> "en";
                };

                // Both parameters are URL-encoded, so a username containing spaces or '&' is sent
                // as one value.
                String url = "https://presets.example/fetch_presetsmanager.php?language=" + URLEncoder.encode(lan, "UTF-8") + "&username=" + URLEncoder.encode(username, "UTF-8");

                // Open connection
                URL urlLink = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlLink.openConnection();
                connection.setRequestMethod("GET");
                // A connect or read timeout of 5 seconds throws, and the catch below then closes
                // the screen.
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

// Check response code
                int responseCode = connection.getResponseCode();
                // A non-200 status is turned into an exception so it takes the same failure path
                // as a network error.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

// Read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line breaks, so the body is joined without separators, which JSON
                // parsing tolerates.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

// Parse the JSON response
                JSONArray jsonArray = new JSONArray(response.toString());

                // An empty array is a user with no online presets yet, shown as an empty list.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    preid.add(jsonObject.getInt("preset_id"));
                    prename.add(jsonObject.getString("preset_name"));
                }

// Update UI on the main thread
                mainThreadHandler.post(() -> {

                    listviewcreate();
                    loadingDialog.dismissDialog();

                });

            } catch (Exception e) {
                // Any failure (network, HTTP status or JSON) shows a toast and closes the activity
                // instead of showing a partial list.
                Log.e("OnlinePresetView", "Error fetching presets", e);
                mainThreadHandler.post(() -> {
                    Toast.makeText(OnlinePresetManagerView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismissDialog();
                    finish();
                });
            }
        });

    }

    private void listviewcreate(){

        // Only the names are shown; the ids stay in preid and are looked up by position on click.
        SysFunc.CustomAdapterIcon customAdapter = new SysFunc.CustomAdapterIcon(OnlinePresetManagerView.this, prename, null, null);

        list_viewcate.setAdapter(customAdapter);

        list_viewcate.invalidateViews();

        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {

            // With no Bluetooth device chosen, a tap sends the user to device search instead of
            // opening the preset.
            if(Objects.equals(ble, "None")) {

                finish();
                Intent intent = new Intent(OnlinePresetManagerView.this, BluetoothSearchView.class);
                intent.putExtra("devscn",0);
                startActivity(intent);

            }else{

                // The list position indexes preid and prename because both were filled in the same
                // loop.
                int cusid = preid.get(position);

                String presetname = prename.get(position);

                showBasicDescription(cusid,presetname);

            }

        });

    }

    private void showBasicDescription(int presetid, String presetname) {

        loadingDialog.showDialog();

        executor.execute(() -> {
            try {
                String lan = switch (lang) {
                    case 1 -> "cns";
                    case 2 -> "cnt";
                    case 3 -> "jp";
                    case 4 -> "ru";
                    case 5 -> "hu";
                    case 6 -> "fr";
                    case 7 -> "de";
                    case 8 -> "nl";
                    case 9 -> "ar";
                    case 10-> "th";
                    default -> "en";
                };

                // Unlike the list request, the language code is appended as is; the id is an int,
                // so it needs no encoding.
                String url = "https://presets.example/fetch_presetsdes.php?presetid=" + presetid + "&language=" + lan;

                // Open connection
                URL urlLink = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) urlLink.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                // Check response code
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP error code: " + responseCode);
                }

                // Read the response
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                StringBuilder response = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                reader.close();

                // Parse the JSON response
                JSONArray jsonArray = new JSONArray(response.toString());

                // An empty array counts as a failure and closes the screen, since there is no
                // description to show.
                if (jsonArray.length() == 0) {
                    throw new Exception("Empty JSON array received");
                }

                // A one-element array lets the main-thread lambda read a value assigned inside
                // this try, because captured locals must be effectively final.
                final String[] description = new String[1]; // Array to hold the final description value

                // Get the first object in the array
                JSONObject jsonObject = jsonArray.getJSONObject(0);

                if (jsonObject.has("preset_description")) {
                    description[0] = jsonObject.getString("preset_description");
                } else {
                    throw new Exception("preset_description not found in the JSON response");
                }

                // Update UI on the main thread
                mainThreadHandler.post(() -> {
                    // Dismissed before the popup is built, so the loading dialog closes even if
                    // the inflation below throws.
                    loadingDialog.dismissDialog();

                    try {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        View popuplayout = inflater.inflate(R.layout.item_dialogdescriptionm, findViewById(R.id.popup_desitem));
                        // The final true makes the popup focusable, so it receives touches and key
                        // events while it is shown.
                        final PopupWindow popupWindow = new PopupWindow(popuplayout, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);

                        popupWindow.showAtLocation(popuplayout, Gravity.CENTER, 0, 0);

                        TextView txtName = popuplayout.findViewById(R.id.presetname);
                        TextView txtDescription = popuplayout.findViewById(R.id.descriptiontxt);

                        txtName.setText(presetname);
                        txtDescription.setText(description[0]);

                        Button deletebtn = popuplayout.findViewById(R.id.btn_delete);

                        // The popup is closed before the delete starts; the id goes out as a
                        // string form field.
                        deletebtn.setOnClickListener(v -> {

                            popupWindow.dismiss();

                            deletefunc(String.valueOf(presetid));

                        });

                        Button close = popuplayout.findViewById(R.id.btn_close_popup);
                        close.setOnClickListener(v -> {

                            popupWindow.dismiss();

                        });
                    } catch (Exception e) {
                        // Popup could not be shown; ignored
                    }
                });

            } catch (Exception e) {
                Log.e("OnlinePresetView", "Error fetching preset description", e);
                mainThreadHandler.post(() -> {
                    Toast.makeText(OnlinePresetManagerView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show();
                    loadingDialog.dismissDialog();
                    finish();
                });
            }
        });
    }

    private void deletefunc(String presetid) {

        loadingDialog.showDialog();

        // Send data to server and fetch response in background thread
        executor.execute(() -> {
            try {
                // Create JSON object with the data to send
                JSONObject postData = new JSONObject();
                postData.put("presetid", presetid);

                // Send POST request
                SysRequestHandler.sendPost("https://presets.example/delpreset.php", postData);
            } catch (Exception e) {
                // Failure is ignored; the list is reloaded either way
            }

            // Reload the activity on the main thread
            mainThreadHandler.post(this::afdeletefunc);
        });
    }

    /**
     * Restarting with the activity's own intent runs onCreate again, so the list reflects the
     * server after a delete.
     */
    private void afdeletefunc(){

        Intent intent = getIntent();

        finish();

        startActivity(intent);

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Stops the pool from accepting new tasks; tasks already queued can still finish.
        executor.shutdown();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back always returns to OnlinePresetView, the same target as the return button.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            finish();
            Intent intent = new Intent(OnlinePresetManagerView.this, OnlinePresetView.class);
            startActivity(intent);

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reads presets from the local cusprogram table, taking column 0 as the id and column 1 as the
     * name, and offers them as a pick list for upload.
     */
    private void popupPreset(){

        final ArrayList<String> presetIds = new ArrayList<>();
        final ArrayList<String> pNames = new ArrayList<>();

        // try-with-resources closes the cursor, the database and the helper even when the query
        // throws.
        try (DBCustom dbHelper = new DBCustom(this); SQLiteDatabase db = dbHelper.getWritableDatabase();
             Cursor cursor = db.rawQuery("SELECT * FROM cusprogram", null)) {
            if (cursor.moveToFirst()) {

                do {

                    presetIds.add(cursor.getString(0));
                    pNames.add(cursor.getString(1));

                } while (cursor.moveToNext());
            }

        } catch (Exception e) {
            Log.e("PresetList", "Error fetching preset data", e);
        }

        // Empty happens both when the table has no rows and when the query failed above.
        if (!presetIds.isEmpty()) {

            final CharSequence[] pNamesArray = pNames.toArray(new CharSequence[0]);

            final AlertDialog.Builder builder = new AlertDialog.Builder(OnlinePresetManagerView.this);

            // Apply custom view for title

            builder.setCustomTitle(SysFunc.popupheading(OnlinePresetManagerView.this,getResources().getString(R.string.preset)));

            // Apply custom adapter for the list
            builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(OnlinePresetManagerView.this, R.layout.itemlist_menu, pNamesArray), (dialog, which) -> {

                dialog.dismiss();

                // which is the tapped row, and presetIds and pNames were filled together, so both
                // lists give that preset.
                String presetId = presetIds.get(which);

                String presetName = pNames.get(which);

                savepresetinfo(presetId,presetName);

            });

            // Create and show the dialog
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();

        }
        else {

            Toast.makeText(getApplicationContext(), "No Program Available!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Asks for a free-text description of the picked preset before uploading it.
     */
    private void savepresetinfo(String vpresetId, String vpresetName) {

        AlertDialog.Builder builder = new AlertDialog.Builder(OnlinePresetManagerView.this);
        builder.setCustomTitle(SysFunc.popupheading(OnlinePresetManagerView.this, vpresetName));

        LinearLayout layout = new LinearLayout(OnlinePresetManagerView.this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(20, 20, 20, 20);

        // Create a TextInputLayout to contain the TextInputEditText
        TextInputLayout descriptionInputLayout = new TextInputLayout(OnlinePresetManagerView.this);

        // Create the TextInputEditText for detailed description
        TextInputEditText presetDescriptionInput = new TextInputEditText(OnlinePresetManagerView.this);
        presetDescriptionInput.setHint(getResources().getString(R.string.des));
        presetDescriptionInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        // Add the TextInputEditText to the TextInputLayout
        descriptionInputLayout.addView(presetDescriptionInput);

        layout.addView(descriptionInputLayout);

        builder.setView(layout);

        // Set up the buttons
        builder.setPositiveButton(getResources().getString(R.string.conf), (dialog, which) -> {

            dialog.dismiss();

            // getText may return null, so requireNonNull is used; trimming makes a blank entry
            // count as empty.
            String detailedDescription = Objects.requireNonNull(presetDescriptionInput.getText()).toString().trim();

            // An empty description is sent as "-", e.g. input "   " trims to "" and becomes "-".
            detailedDescription = detailedDescription.isEmpty() ? "-" : detailedDescription;

            presetdatapulling(vpresetId, detailedDescription, vpresetName);

        });
        builder.setNegativeButton(getResources().getString(R.string.canc), (dialog, which) -> {

            dialog.dismiss();
        });

        builder.show();
    }

    /**
     * Reads the elements of local preset cid (columns 2, 3 and 4 of cuselement) and posts them to
     * the server with the name, description and username.
     */
    private void presetdatapulling(String cid,String des, String presetname) {

        loadingDialog.showDialog();

        // Lists to store the preset's element data
        final ArrayList<String> symIds = new ArrayList<>();
        final ArrayList<String> pColor = new ArrayList<>();
        final ArrayList<String> pTime = new ArrayList<>();

        // Fetch data from the database in a background thread
        executor.execute(() -> {

            try (DBCustom dbHelper = new DBCustom(this); SQLiteDatabase db = dbHelper.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM cuselement WHERE cus_id = ?", new String[]{cid})) {
                if (cursor.moveToFirst()) {
                    do {

                        symIds.add(cursor.getString(2));
                        pColor.add(cursor.getString(3));
                        pTime.add(cursor.getString(4));

                    } while (cursor.moveToNext());
                }

            } catch (Exception e) {

                // On a database error the lists keep what was read so far, possibly nothing, and
                // the upload still goes ahead.
                Log.e("SymbolList", "Error fetching symbol data", e);

            }

            // Convert lists to JSONArrays
            JSONArray ids = new JSONArray(symIds);
            JSONArray pcolor = new JSONArray(pColor);
            JSONArray ptime = new JSONArray(pTime);

            // Send data to server and fetch response
            try{

                JSONObject postData = new JSONObject();
                postData.put("usernamev", username);
                postData.put("presetname", presetname);
                postData.put("presetdes", des);
                postData.put("juppatid", ids.toString());
                postData.put("juppatcolor", pcolor.toString());
                postData.put("juppattime", ptime.toString());

                // sendPost form-encodes postData as key=value pairs and returns the body on HTTP
                // 200.
                String serverResponse = SysRequestHandler.sendPost("https://presets.example/addpreset.php", postData);
                Log.d("POST_RESPONSE", serverResponse);

            } catch (Exception e) {

                Log.e("PresetUpload", "POST request failed", e);
                // A failed upload shows a toast, but the screen still reloads below.
                mainThreadHandler.post(() -> Toast.makeText(OnlinePresetManagerView.this, getResources().getString(R.string.failtoconnectserver), Toast.LENGTH_SHORT).show());

            }

            // Update UI on the main thread
            mainThreadHandler.post(this::afpresetdatapulling);
        });

    }

    /**
     * Restarts this activity so the list fetch picks up the preset just uploaded.
     */
    private void afpresetdatapulling(){

        Intent intent = getIntent();

        finish();

        startActivity(intent);
    }

}
