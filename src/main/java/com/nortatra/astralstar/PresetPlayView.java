/*
 * Plays a stored preset over a Bluetooth LE link. The preset's elements, each a symbol with a
 * colour and a duration in seconds, are loaded from the local database into parallel lists, shown
 * in a list, and sent as byte commands through a bound BluetoothLeService. Binding the service
 * leads to connect, and the connect callback sends the closing message before the loading dialog
 * is dismissed. Play runs a one-second CountDownTimer over the summed duration; it steps through
 * the elements and restarts itself at the end until stopped. Before the first command, the opening
 * message is sent and the command follows 800 ms later; statlaser records that this has happened.
 */
package com.nortatra.astralstar;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Receives link events through BleCallback, which is registered only after the service reports
 * Bluetooth ready.
 */
public class PresetPlayView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private BluetoothLeService mBluetoothLeService;
    private String bleaddr, presetid;
    private int lang;
    private TextView timecountdown, nameshowb;
    private RelativeLayout showboard;
    private ImageView gifshowb;
    private ArrayList<byte[]> shutter;
    private byte[] lasercolor;
    private FloatingActionButton playstopbtn;
    private ExecutorService executor;
    private ListView list_viewcate;
    private SysFunc.LoadingDialog loadingDialog;
    /**
     * Parallel lists indexed by element position in the order the query returns rows: symbol id,
     * display name, command string, colour number, command bytes and duration in seconds.
     */
    private final ArrayList<String> symID = new ArrayList<String>();
    private final ArrayList<String> symName = new ArrayList<String>();
    private final ArrayList<String> symCom = new ArrayList<String>();
    private final ArrayList<Integer> symColor = new ArrayList<Integer>();
    private ArrayList<byte[]> symcombyte = new ArrayList<byte[]>();
    private final ArrayList<Integer> symTime = new ArrayList<Integer>();
    /**
     * checkplaybtn is true while a preset plays; statlaser is true from the opening message until
     * the closing one is sent.
     */
    private boolean isServiceBound = false, checkplaybtn = false, statlaser = false;
    /**
     * playposition is the current element, countswitch the ticks counted within it, and countsumt
     * the preset's total seconds.
     */
    private int playposition = 0, countswitch = 0, countsumt = 0;

    private CountDownTimer countTimer;

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // Keeps the display awake for as long as this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        SharedPreferences sp = getSharedPreferences("setting", Context.MODE_PRIVATE);
        bleaddr = sp.getString("bleaddr", "0");
        lang = sp.getInt("lang", 0);
        SysFunc.setLang(PresetPlayView.this, lang);

        Intent intent = getIntent();
        presetid = intent.getStringExtra("presetid");
        String presetnameshow = intent.getStringExtra("presetname");

        setContentView(R.layout.activity_presetplay);
        loadingDialog = new SysFunc.LoadingDialog(PresetPlayView.this);
        // Cancelling the loading dialog, for example while connecting, closes the activity.
        loadingDialog.setOnCancelListener(dialog -> finish());

        timecountdown = findViewById(R.id.timecount);
        showboard = findViewById(R.id.showb);
        gifshowb = findViewById(R.id.gifshowb);
        nameshowb = findViewById(R.id.nameshowb);
        list_viewcate = findViewById(R.id.listview);

        TextView presetnameshow_id = findViewById(R.id.presetnameshow);
        presetnameshow_id.setText(presetnameshow);

        shutter = SysFunc.laserShutter();
        lasercolor = SysFunc.laserColor();
        // Order matters: getpresetinfo fills the lists that totaltime sums and listviewcre hands
        // to the adapter, and totaltime needs timecountdown already found.
        getpresetinfo();
        totaltime();
        listviewcre();

        FloatingActionButton functionbackhome = findViewById(R.id.returnbtn);
        functionbackhome.setOnClickListener(view -> finish());
        playstopbtn = findViewById(R.id.playstopbtn);
        playstopbtn.setOnClickListener(view -> {
            // Until a service is bound, the button retries binding instead of playing; once bound,
            // it toggles between play and stop on checkplaybtn.
            if (mBluetoothLeService == null) {
                connectBle();
            } else {
                if (!checkplaybtn) {
                    startPlaying();
                } else {
                    stopPlaying();
                }
            }
        });

        connectBle();

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // When Bluetooth is not ready, the dialog is dismissed without registering the
            // callback or calling connect.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(PresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                loadingDialog.dismissDialog();
                return;
            }
            mBluetoothLeService.setBleCallback(PresetPlayView.this);
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    private void connectBle() {
        loadingDialog.showDialog();
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Recorded so that onDestroy unbinds only after a bind was requested.
        isServiceBound = true;
    }

    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    public void onServicesDiscovered() {
    }

    @Override
    public void onConnected() {
        // Two seconds after the link comes up, the closing message is sent, which matches
        // statlaser starting false, and only then is the loading dialog dismissed; posting runs
        // both steps on the main thread.
        mainThreadHandler.postDelayed(() -> {
            mBluetoothLeService.writeChunked(shutter.get(0));
            loadingDialog.dismissDialog();
        }, 2000);
    }

    @Override
    public void onDisconnected() {
        runOnUiThread(() -> Toast.makeText(PresetPlayView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show());
        // Reconnects only while a preset is playing. An idle disconnect only shows the toast. The
        // service stays bound, so it is asked to connect again, on the main thread once it has
        // closed the dropped link.
        if (checkplaybtn) mainThreadHandler.post(() -> {
            loadingDialog.showDialog();
            mBluetoothLeService.connect(bleaddr);
        });
    }

    // Helper method to check if playposition is valid
    private boolean isValidPlayPosition(int position) {
        // Guards against selecting past the last element, which playposition reaches when the
        // final element's time runs out.
        return position >= 0 && position < symTime.size();
    }

    private void startPlaying() {
        // A preset with no elements has nothing to play.
        if (symTime.isEmpty()) return;
        playstopbtn.setImageResource(R.drawable.iconstop);
        checkplaybtn = true;
        playposition = 0;
        countswitch = 0;
        showboard.setVisibility(View.VISIBLE);
        // Selecting element 0 sends its command at once, preceded by the opening message if
        // statlaser is false; the timer handles every later element.
        programmaticallySelectItem(0);
        initializeCountdownTimer();
        countTimer.start();
    }

    private void stopPlaying() {
        // Properly clean up the CountDownTimer
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }

        // Send closing message
        if (statlaser) {
            // Sent only if the opening message went out, so a second stop doesn't repeat the
            // closing message.
            mBluetoothLeService.writeChunked(shutter.get(0));
            statlaser = false;
        }

        playstopbtn.setImageResource(R.drawable.iconplay);
        checkplaybtn = false;
        playposition = 0;
        countswitch = 0;
        showboard.setVisibility(View.GONE);
    }

    private void initializeCountdownTimer() {
        // Runs for the whole preset and ticks each second; for example, durations 3 and 2 give a
        // 5000 ms timer.
        countTimer = new CountDownTimer(countsumt * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                countswitch += 1;
                // When the ticks in the current element reach its duration, play moves on; with
                // durations 3 and 2, the third tick of element 0 selects element 1 and resets
                // countswitch.
                if (countswitch == symTime.get(playposition)) {
                    playposition++;
                    countswitch = 0;
                    if (isValidPlayPosition(playposition)) {
                        programmaticallySelectItem(playposition);
                    }
                }
                int seconds = (int) (millisUntilFinished / 1000);
                // Shows the minutes and seconds left without padding, so 75 seconds appears as "1
                // : 15".
                timecountdown.setText(seconds / 60 + " : " + seconds % 60);
            }

            @Override
            public void onFinish() {
                playposition = 0;
                countswitch = 0;
                // Only restart if still playing (user didn't cancel via stopPlaying())
                if (checkplaybtn) {
                    // A fresh timer loops the preset from element 0 for as long as play stays on.
                    initializeCountdownTimer();
                    countTimer.start();
                    programmaticallySelectItem(0);
                }
            }
        };
    }

    private void programmaticallySelectItem(int position) {
        SysFunc.CustomAdapterIconColorPreset adapter = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();
        adapter.setSelectedPosition(position);
        nameshowb.setText(symName.get(position));
        nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));
        Glide.with(this).asGif().load(R.drawable.bgon).into(gifshowb);
        final byte[] newbyteCommand = symcombyte.get(position);
        // Overwrites byte 2 of the stored command array in place with the colour byte; colour
        // numbers start at 1, so colour 1 uses lasercolor[0].
        newbyteCommand[2] = lasercolor[symColor.get(position) - 1];
        if (!statlaser) {
            statlaser = true;
            // Send opening message
            mBluetoothLeService.writeChunked(shutter.get(1));
            // The element command follows the opening message 800 ms later; because it is posted
            // to the handler, onDestroy drops it if it is still pending.
            mainThreadHandler.postDelayed(() -> mBluetoothLeService.writeChunked(newbyteCommand), 800);
        } else {
            // Send signal
            mBluetoothLeService.writeChunked(newbyteCommand);
        }
    }

    private void symDescription(String symIDitem, String nameSym) {
        // The description is fetched in the language read from settings.
        String symdescription = SysFunc.getSymDescription(PresetPlayView.this, lang, symIDitem);
        // Any exception while building or showing the popup is swallowed, so the long press then
        // shows nothing.
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View customView = inflater.inflate(R.layout.item_dialogsymdescription, findViewById(R.id.popup_desitem));
            //instantiate popup window
            PopupWindow popupWindow = new PopupWindow(customView, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, true);
            //display the popup window
            popupWindow.showAtLocation(customView, Gravity.CENTER, 0, 0);
            TextView namesymdis = customView.findViewById(R.id.heading);
            namesymdis.setText(nameSym);
            TextView descriptiontext = customView.findViewById(R.id.descriptiontxt);
            descriptiontext.setText(symdescription);
            Button closePopupBtn = customView.findViewById(R.id.btn_close_popup);
            //close the popup window on button click
            closePopupBtn.setOnClickListener(v -> popupWindow.dismiss());
        } catch (Exception ignored) {
        }
    }

    @SuppressLint("Range")
    private void getpresetinfo() {
        // Try-with-resources closes the cursor, the database and the helper once the rows are
        // read.
        try (DBCustom mDBHelper = new DBCustom(PresetPlayView.this);
             SQLiteDatabase db = mDBHelper.getWritableDatabase()) {
            String selectQuery = "SELECT * FROM cuselement WHERE cus_id=?";
            try (Cursor cursor = db.rawQuery(selectQuery, new String[]{presetid})) {

                while (cursor.moveToNext()) {
                    // Columns are read by index: 2 is the symbol id, 3 the colour number and 4 the
                    // duration in seconds.
                    symID.add(cursor.getString(2));
                    symColor.add(cursor.getInt(3));
                    symTime.add(cursor.getInt(4));
                }
            }
        }
        for (String id : symID) {
            // Each id is looked up once for its command string and its name in the current
            // language, which keeps the lists aligned by position.
            symCom.add(SysFunc.getSymCom(PresetPlayView.this, id));
            symName.add(SysFunc.getSymName(PresetPlayView.this, lang, id));
        }
        // Replaces symcombyte with one byte array per command string, in the same positions as the
        // other lists.
        symcombyte = SysFunc.convertStringtoByteArr(symCom);
    }

    private void totaltime() {
        // Reset before summing; for example, durations 30 and 45 give 75, which is shown as "1 :
        // 15".
        countsumt = 0;
        for (int in : symTime) {
            countsumt += in;
        }
        timecountdown.setText(countsumt / 60 + " : " + countsumt % 60);
    }

    private void listviewcre() {
        SysFunc.CustomAdapterIconColorPreset customAdapter = new SysFunc.CustomAdapterIconColorPreset(PresetPlayView.this, symName, symColor, symTime);
        // A tap shows and sends that element even when not playing, using the same opening rule as
        // programmaticallySelectItem but without marking it in the adapter; the display and the
        // colour byte change before the service check.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            nameshowb.setText(symName.get(position));
            nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));
            Glide.with(PresetPlayView.this).asGif().load(R.drawable.bgon).into(gifshowb);
            final byte[] newbyteCommand = symcombyte.get(position);
            newbyteCommand[2] = lasercolor[symColor.get(position) - 1];
            // Nothing can be sent until the service is bound.
            if (mBluetoothLeService == null) return;
            if (!statlaser) {
                statlaser = true;
                // Send opening message
                mBluetoothLeService.writeChunked(shutter.get(1));
                mainThreadHandler.postDelayed(() -> mBluetoothLeService.writeChunked(newbyteCommand), 800);
            } else {
                // Send signal
                mBluetoothLeService.writeChunked(newbyteCommand);
            }
        });
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            // Returning true consumes the long press, so the tap handler doesn't also send the
            // element.
            symDescription(symID.get(position), symName.get(position));
            return true;
        });
        list_viewcate.setAdapter(customAdapter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving while a preset plays stops it and sends the closing message; pending sends and
        // the delayed connect step are dropped.
        if (checkplaybtn) stopPlaying();
        mainThreadHandler.removeCallbacksAndMessages(null);
        if (isServiceBound) {
            unbindService(mServiceConnection);
        }
        if (mBluetoothLeService != null) {
            // Detaching the callback stops the service from calling into this finished activity.
            mBluetoothLeService.setBleCallback(null);
        }
        executor.shutdown();
    }
}
