/*
 * Home screen that shows the two saved device names from the "setting" preferences, with "None"
 * when unset, and routes to the other screens. The settings dialog opens BluetoothSearchView for
 * either device slot, or opens a language list. The chosen language is stored, and the app
 * restarts through SplashScreen to apply it. The symbol entry goes to the search screen while no
 * first device is saved, and to SymbolView otherwise.
 */
package com.nortatra.astralstar;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class MainView extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Kept as a field because the symbol click checks it. It is read only in onCreate, which is
     * enough because the search screen returns by starting a new MainView.
     */
    private String ble;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super .onCreate(savedInstanceState);

        prefs = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        // "None" is both the default and the marker that the symbol click tests for "no device
        // saved".
        ble = prefs.getString("ble", "None");
        String blesec = prefs.getString("bles","None");
        // Applied before setContentView so the layout is inflated in the saved language.
        SysFunc.setLang(MainView.this, prefs.getInt("lang", 0));

        setContentView(R.layout.activity_main);

        TextView bledevvisible = findViewById(R.id.bledevice);
        bledevvisible.setText(ble);
        TextView bledevssecvisible = findViewById(R.id.bledevices);
        bledevssecvisible.setText(blesec);

        FloatingActionButton fabset = findViewById(R.id.fab);
        fabset.setOnClickListener(view -> settingpop());

        LinearLayout symview = findViewById(R.id.symBtn);
        symview.setOnClickListener(view -> {
            if ("None".equals(ble)) {
                Intent intent = new Intent(MainView.this, BluetoothSearchView.class);
                intent.putExtra("devscn", 0);
                startActivity(intent);
                // This screen finishes here because the search screen comes back by starting a
                // fresh MainView. SymbolView below leaves it running, so Back returns here.
                finish();
            }
            else {
                Intent intent1 = new Intent(MainView.this, SymbolView.class);
                startActivity(intent1);
            }
        });

        LinearLayout presetview = findViewById(R.id.presetView);
        presetview.setOnClickListener(view -> {
            Intent intent2 = new Intent(MainView.this, PresetView.class);
            startActivity(intent2);
            // PresetView replaces this screen, while OnlinePresetView below is stacked on top of
            // it.
            finish();
        });
        LinearLayout onlineview = findViewById(R.id.onlineView);
        onlineview.setOnClickListener(view -> {
            Intent intent = new Intent(MainView.this, OnlinePresetView.class);
            startActivity(intent);
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private void settingpop() {
        CharSequence[] items = {
                getResources().getString(R.string.newblue),
                getResources().getString(R.string.newblues),
                getResources().getString(R.string.lang)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setCustomTitle(SysFunc.popupheading(MainView.this, getResources().getString(R.string.setting)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(MainView.this, R.layout.itemlist_menu, items), (dialog, which) -> {
            dialog.dismiss();
            // Positions 0 and 1 pass straight through as devscn: 0 rescans the first device and 1
            // the second. Position 2 opens the language list.
            if (which < 2){
                Intent intent = new Intent(MainView.this, BluetoothSearchView.class);
                intent.putExtra("devscn", which);
                startActivity(intent);
                finish();
            }
            else {
                langpopup();
            }
        });

        builder.create();
        builder.show();
    }

    private void langpopup() {
        CharSequence[] items = {
                getResources().getString(R.string.english),
                getResources().getString(R.string.cnsim),
                getResources().getString(R.string.cntrd),
                getResources().getString(R.string.japanese),
                getResources().getString(R.string.russian),
                getResources().getString(R.string.hungarian),
                getResources().getString(R.string.french),
                getResources().getString(R.string.german),
                getResources().getString(R.string.dutch),
                getResources().getString(R.string.arbics),
                getResources().getString(R.string.thai)
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(MainView.this);
        builder.setCustomTitle(SysFunc.popupheading(MainView.this, getResources().getString(R.string.lang)));
        builder.setAdapter(new SysFunc.PopupDialogCustomAdapter(MainView.this, R.layout.itemlist_menu, items), (dialog, which) -> {
            SharedPreferences.Editor editor = prefs.edit();
            // The stored value is the list position, 0 for English through 10 for Thai. Each
            // screen's onCreate hands it to SysFunc.setLang.
            editor.putInt("lang", which);
            editor.apply();

            // After half a second the app restarts through SplashScreen, so the screens are
            // rebuilt and read the new language.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                Intent intent = new Intent(MainView.this, SplashScreen.class);
                startActivity(intent);
                finish();
            }, 500);
        });

        builder.create();
        builder.show();
    }
}
