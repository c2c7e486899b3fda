/*
 * Plays a list of scanned symbol elements as timed laser commands over BLE and can save them as a
 * custom preset. onCreate reads the element IDs and index values from the launching intent and
 * turns each index value into a delay. It then loads names, command bytes and colors from the
 * symbol table, sums the total time and fills the list. The play button first binds the BLE
 * service; after that, later presses start or stop a CountDownTimer that steps through the
 * elements in order, sends each one's command, and starts over until stopped. The shared statlaser
 * flag records whether the shutter has been opened, so the first send opens it and stopping closes
 * it.
 */
package com.nortatra.astralstar;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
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
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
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

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The BleCallback methods hand their UI and write work to the main thread through runOnUiThread or
 * mainThreadHandler.
 */
public class ScanResultView extends AppCompatActivity implements BluetoothLeService.BleCallback {

    private RelativeLayout showboard; //show board เป็น ui เพื่อแสดง current element
    private TextView nameshowb, timecountdown; //nameshowb แสดงชื่อ element, timecountdown แสดงเวลาที่เหลือ (นาที : วินาที)
    private ImageView gifshowb; //gifshowb แสดงอนิเมชั่น current element
    /**
     * Each value is used twice by the same index i: timeprocessing turns it into a delay and
     * getdatapreset turns it into a color code.
     */
    private long[] indexlist; //เก็บค่าเวลาเรียงสมการในโปรแกรม
    private ArrayList<String> symID; // symID ไอดีสมการ
    private ListView list_viewcate;  //list_viewcate listview เอาไว้แสดงรายการ elements ในทั้งโปรแกรม
    private final ArrayList<String> symName = new ArrayList<>(); //symName เก็บชื่อตามภาษาที่เลือก
    private final ArrayList<String> symCom = new ArrayList<>(); //symCom เก็บ byte command string expression
    private final ArrayList<Integer> symColor = new ArrayList<>(); //symColor รหัสเลขสี laser
    private final ArrayList<Integer> symTime = new ArrayList<>(); //symTime จำนวนตัวเลขเวลาหน่วง
    /**
     * Index 1 of shutter is written when statlaser turns true and index 0 when it turns back
     * false; the empty symcombyte list is replaced in getdatapreset.
     */
    private ArrayList<byte[]> shutter,symcombyte = new ArrayList<>(); //shutter ปิด/เปิดlaser, symcombyte เก็บ byte command bytearray expression
    private FloatingActionButton playstopbtn; //playstopbtn ปุ่ม play/stop
    /**
     * Set to true as soon as bindService is called, so onDestroy unbinds even if the connection
     * never completed.
     */
    private boolean isServiceBound = false;
    private boolean checkplaybtn = false; //checkplaybtn ตรวจสอบสถานะการ play
    private SysFunc.LoadingDialog loadingDialog; //loadingDialog แสดงหน้ารอโหลด
    private BluetoothLeService mBluetoothLeService; //mBluetoothLeService service เชื่อมต่อ ble
    private String bleaddr; //bleaddr เก็บที่อยู่อุปกรณ์ ble
    private int lang; //lang รหัสภาษา
    private boolean statlaser = false; //statlaser ขอเช็คสถานะ laser
    private byte[] lasercolor; //lasercolor เก็บ byte ของสีเลเซอร์
    private int playposition = 0; //playposition ขอตำแหน่ง index ตอน play
    private int countswitch = 0; //countswitch นับวินาทีของ element ปัจจุบัน
    private CountDownTimer countTimer; //countTimer นับเวลา
    /**
     * Sum of every symTime entry in seconds; this is also the length of each timer run.
     */
    private int countsumt = 0; //countsumt รวมจำนวนวินาที

    private ExecutorService executor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        //FLAG_KEEP_SCREEN_ON ให้หน้าจอเปิดค้างไว้
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );

        SharedPreferences prefs = getSharedPreferences("setting", MODE_PRIVATE);
        // Falls back to "0" when no device address has been stored.
        bleaddr = prefs.getString("bleaddr", "0");

        lang=prefs.getInt("lang",0);
        // Runs before setContentView below, so the layout is inflated after the language is set.
        SysFunc.setLang(ScanResultView.this,lang); //ให้ระบบแอนดอรอยเข้าใจภาษาให้ตรงกับ lang

        Intent intent = getIntent();
        long totalscn = intent.getLongExtra("totalsc",0);
        // resultele and indexkey are parallel: element i of one pairs with element i of the other.
        symID=intent.getStringArrayListExtra("resultele");
        indexlist=intent.getLongArrayExtra("indexkey");

        setContentView(R.layout.activity_resultpresetplay);
        TextView totalnumber=findViewById(R.id.totalnumber); //totalnumber แสดงผลรวมทั้งหมดของตัวเลข
        showboard=findViewById(R.id.showb);
        gifshowb=findViewById(R.id.gifshowb);
        nameshowb=findViewById(R.id.nameshowb);
        timecountdown=findViewById(R.id.timecount);
        list_viewcate=findViewById(R.id.listview);

        // The US locale groups digits with commas, so 1234567 is shown as "1,234,567".
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.US);
        // Text พร้อมจุลภาคคั่นหลักพัน
        String formattedTotal = numberFormat.format(totalscn);
        totalnumber.setText(formattedTotal);

        //loading dialog เรียก ui load dialog ธรรมดา
        loadingDialog = new SysFunc.LoadingDialog(this);

        shutter=SysFunc.laserShutter();
        lasercolor=SysFunc.laserColor();

        // The order matters: timeprocessing fills symTime, which totaltime sums and the adapter
        // reads, and getdatapreset fills names, colors and commands before listviewcre passes them
        // to the adapter.
        timeprocessing();
        getdatapreset();
        totaltime();
        listviewcre();

        FloatingActionButton returnbtn = findViewById(R.id.returnbtn);
        returnbtn.setOnClickListener(v -> finish());

        playstopbtn=findViewById(R.id.playstopbtn);
        // While no service is stored, a press only starts connecting; once onServiceConnected has
        // stored the service, later presses toggle between play and stop.
        playstopbtn.setOnClickListener(v -> {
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

        findViewById(R.id.savebtn).setOnClickListener(v -> {
            if (checkplaybtn) {
                stopPlaying();
            } // Stop playing before saving
            insertPresetName();
        });

        // เพิ่ม callback ใหม่
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    /**
     * Shows the loading dialog. onConnected dismisses it after the shutter write, or
     * onServiceConnected dismisses it when Bluetooth is not ready.
     */
    private void connectBle() {
        loadingDialog.showDialog();
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        isServiceBound=true;
    }

    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder cast expects the service's LocalBinder, which the service returns for
            // this in-process binding.
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) iBinder).getService();
            // On failure no callback is registered and no connect is issued, but
            // mBluetoothLeService stays set, so the play button no longer reconnects.
            if (!mBluetoothLeService.isBluetoothReady()) {
                Toast.makeText(ScanResultView.this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
                loadingDialog.dismissDialog();
                return;
            }

            // Set the callback for this service instance
            mBluetoothLeService.setBleCallback(ScanResultView.this);

            // Instruct the service to connect to the device
            mBluetoothLeService.connect(bleaddr);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };

    @Override
    public void onConnected() {
        // Write shutter command after a delay
        mainThreadHandler.postDelayed(() -> {
            // Two seconds after the link comes up, sends shutter.get(0), the same command
            // stopPlaying uses, then closes the dialog; this also runs after the automatic
            // reconnect in onDisconnected.
            mBluetoothLeService.writeChunked(shutter.get(0));
            loadingDialog.dismissDialog();
        }, 2000);
    }


    @Override
    public void onDataAvailable(byte[] data) {
    }

    @Override
    public void onServicesDiscovered() {
        // ไม่ต้องใช้ใน UI นี้ เพราะมีการเขียนคำสั่งตอนเชื่อมหมดแล้ว
    }

    @Override
    public void onDisconnected() {

        runOnUiThread(() -> {
            Toast.makeText(this, R.string.failtoconnectdevice, Toast.LENGTH_LONG).show();
        });

        // หากผู้ใช้กำลังเล่นอยู่ ให้ reconnect อัตโนมัติ
        // The service stays bound, so it is asked to connect again, on the main thread once it
        // has closed the dropped link.
        if (checkplaybtn) {
            mainThreadHandler.post(() -> {
                loadingDialog.showDialog();
                mBluetoothLeService.connect(bleaddr);
            });
        }
    }

    /**
     * With four elements, only positions 0 to 3 pass.
     */
    private boolean isValidPlayPosition(int pos) {
        return pos >= 0 && pos < symTime.size();
    }

    /**
     * Resets to the first element, shows the board and sends element 0 at once, then starts the
     * timer; the first tick comes about a second later.
     */
    private void startPlaying() {
        playstopbtn.setImageResource(R.drawable.iconstop);
        checkplaybtn = true;
        playposition = 0;
        countswitch = 0;
        showboard.setVisibility(View.VISIBLE);

        programmaticallySelectItem(playposition);
        initializeCountdownTimer();
        countTimer.start();
    }

    private void stopPlaying() {
        // First, cancel the timer if it exists
        if (countTimer != null) {
            countTimer.cancel();
            countTimer = null;
        }

        // The shutter is written only if an earlier send opened it; clearing statlaser makes the
        // next send open it again with the 800 ms wait.
        if (statlaser) {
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
        // One tick per second for countsumt seconds. For symTime {3, 2}: countsumt is 5, the third
        // tick moves to element 1, and two ticks later playposition reaches 2, which fails
        // isValidPlayPosition, so nothing is sent.
        countTimer = new CountDownTimer(countsumt * 1000L, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // countswitch counts the ticks spent on the current element and is reset to 0 on
                // each advance.
                countswitch++;
                int nsec = symTime.get(playposition);

                if (countswitch == nsec) {
                    playposition++;
                    countswitch = 0;
                    if (isValidPlayPosition(playposition)) {
                        programmaticallySelectItem(playposition);
                    }
                }

                // For 125000 ms left: 125 s gives "2 : 5"; seconds are not zero-padded.
                int totalsec = (int) (millisUntilFinished / 1000);
                int minutes = totalsec / 60;
                int seconds = totalsec % 60;
                timecountdown.setText(minutes + " : " + seconds);
            }

            @Override
            public void onFinish() {
                playposition = 0;
                countswitch = 0;
                if (checkplaybtn) {
                    initializeCountdownTimer();
                    countTimer.start();
                    programmaticallySelectItem(playposition);
                }
            }
        };
    }
    /**
     * Marks the row in the adapter, updates the show board and sends the element's command to the
     * device.
     */
    private void programmaticallySelectItem(int position) {

        SysFunc.CustomAdapterIconColorPreset adapter = (SysFunc.CustomAdapterIconColorPreset) list_viewcate.getAdapter();
        adapter.setSelectedPosition(position);

        nameshowb.setText(symName.get(position));
        nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));
        Glide.with(ScanResultView.this).asGif().load(R.drawable.bgon).into(gifshowb);

        byte[] selectedCommand = symcombyte.get(position);
        // Writes the laser color byte into byte 2 of the stored command array itself, picking
        // lasercolor by color code minus one (code 1 uses lasercolor[0]); the change stays in
        // symcombyte.
        selectedCommand[2] = lasercolor[symColor.get(position) -1];

        // The first send opens the shutter and waits 800 ms before sending the command; later
        // sends go out directly.
        if (!statlaser) {
            statlaser = true;
            mBluetoothLeService.writeChunked(shutter.get(1));
            mainThreadHandler.postDelayed(() -> {
                mBluetoothLeService.writeChunked(selectedCommand);
            }, 800);
        } else {
            mBluetoothLeService.writeChunked(selectedCommand);
        }

    }

    //รวบข้อมูลที่เก็บในฐานข้อมูลมาแปะใส่ตัวแปร
    private void getdatapreset(){
        // Runs one query per ID; try-with-resources opens and closes a new helper, database and
        // cursor on each pass.
        for(int i=0;i<symID.size();i++) {
            String symid= symID.get(i);
            //sql reference symbol db
            try (DBLibrary databaseLibrary = new DBLibrary(this);
                 SQLiteDatabase db = databaseLibrary.getWritableDatabase();
                 Cursor cursor = db.rawQuery("SELECT * FROM symbol WHERE sym_id=?", new String[]{symid})) {
                if (cursor.moveToFirst()) {
                    // Column 2 holds the command string. The name comes from column 3 plus lang,
                    // so lang 1 reads column 4. An ID with no matching row adds nothing to these
                    // lists.
                    symCom.add(cursor.getString(2));
                    symName.add(cursor.getString(3+lang));
                    // The color is derived from indexlist[i], not from the database row.
                    symColor.add(SysFunc.colorscnAS(indexlist[i]));

                }
            }
        }
        // All strings are converted after the loop, so symcombyte keeps the same order as symCom.
        symcombyte = SysFunc.convertStringtoByteArr(symCom);
    }

    //ลบส่วนหลักพันที่ร่วมกันออก แล้วปรับค่าให้เป็นเวลาหน่วงของแต่ละสมการ
    private void timeprocessing(){
        // The common thousands part of all values is subtracted from each one, and the result is
        // cast to int before normalizing; there is one symTime entry per indexlist value, in
        // order.
        int commonThousandsPart = SysFunc.commonThousandsPart(indexlist);
        for(long i:indexlist){
            int originalValue = (int) (i-commonThousandsPart);
            int normalizedValue = SysFunc.normalizeValue(originalValue);
            symTime.add(normalizedValue);
        }
    }

    //หยิบตัวเลขแต่ละบรรทัดบวกกัน
    private void totaltime(){
        // Reset first so that calling this again does not add on top of the old sum. For {3, 2,
        // 125} the sum is 130, shown as "2 : 10".
        countsumt = 0;
        for (int time : symTime) {
            countsumt += time;
        }
        timecountdown.setText((countsumt / 60)+" : "+ countsumt % 60);
    }

    //////////////////////////////////////
    //cre listview
    private void listviewcre(){
        // Creating a custom adapter and
        // setting the adapter to a ListView.
        SysFunc.CustomAdapterIconColorPreset adapter = new SysFunc.CustomAdapterIconColorPreset(ScanResultView.this, symName,symColor,symTime);
        // The adapter reads the same name, color and time lists that playback uses, so positions
        // in the list match positions in those lists.
        list_viewcate.setAdapter(adapter);
        // Setting a click event handler for the items inside listviewcate.
        list_viewcate.setOnItemClickListener((parent, view, position, id) -> {
            // Works like programmaticallySelectItem but does not move the adapter selection, and
            // it skips the send when no service is bound; the color byte is still written into the
            // command before that check.
            nameshowb.setText(symName.get(position));
            nameshowb.setTextColor(Color.parseColor(SysFunc.getColorHex(symColor.get(position))));

            Glide.with(ScanResultView.this).asGif().load(R.drawable.bgon).into(gifshowb);
            byte[] selectedCommand = symcombyte.get(position);
            selectedCommand[2] = lasercolor[symColor.get(position) - 1];

            // ยังไม่ได้เชื่อมต่อ ble จึงส่งคำสั่งไม่ได้
            if (mBluetoothLeService == null) {
                return;
            }

            if (!statlaser) {
                statlaser = true;
                mBluetoothLeService.writeChunked(shutter.get(1));
                mainThreadHandler.postDelayed(() -> {
                    mBluetoothLeService.writeChunked(selectedCommand);
                }, 800);
            } else {
                mBluetoothLeService.writeChunked(selectedCommand);
            }
        });
        // Returning true consumes the long press, so the item click handler does not also fire.
        list_viewcate.setOnItemLongClickListener((parent, view, position, id) -> {
            symDescription(symID.get(position),symName.get(position));
            return true;
        });
    }

    /////////////////////////////////////////////////////////////////////////
    //Description popupwindow
    private void symDescription(String symid, String symname){
        // The description is looked up before the popup is built, using the current language code.
        String getdesc=SysFunc.getSymDescription(ScanResultView.this,lang,symid);
        // Inflate the custom layout for the popup
        try {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View popupView = inflater.inflate(R.layout.item_dialogsymdescription, findViewById(R.id.popup_desitem));

            // The last argument makes the popup focusable, so it takes input focus while shown.
            final PopupWindow popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            //set the location for the window
            popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);

            // Get the heading TextView from the custom layout
            TextView headingTextView = popupView.findViewById(R.id.heading);
            TextView descriptionTextView = popupView.findViewById(R.id.descriptiontxt);

            // Set the text to the heading TextView
            headingTextView.setText(symname);
            descriptionTextView.setText(getdesc);

            // Set the click listener for the close button
            Button btnClosePopup = popupView.findViewById(R.id.btn_close_popup);
            btnClosePopup.setOnClickListener(v -> popupWindow.dismiss());

        } catch (Exception e) {
        }
    }
    //////////////////////////////////
    //Insert Preset name
    private void insertPresetName() {
        AlertDialog.Builder insertname = new AlertDialog.Builder(this);
        insertname.setCustomTitle(SysFunc.popupheading(this, getString(R.string.insertprename)));

        final EditText namepreset = new EditText(this);
        namepreset.setHint(getString(R.string.scanresultp));
        insertname.setView(namepreset);

        // The text is read only when the confirm button is pressed.
        insertname.setPositiveButton(getString(R.string.conf), (dialog, which) -> savePreset(namepreset.getText().toString()));

        insertname.setNegativeButton(getString(R.string.canc), (dialog, which) -> dialog.dismiss());
        insertname.show();
    }

    private void savePreset(String presetname) {
        // Use a default name if no input
        if (presetname.trim().isEmpty()) {
            // A blank or whitespace-only name falls back to the same string used as the hint.
            presetname = getString(R.string.scanresultp);
        }

        // Generate current date
        String date = new SimpleDateFormat("MMMM dd, yyyy HH:mm", Locale.US).format(new Date());

        // Database operations
        DBCustom database = new DBCustom(this);
        SQLiteDatabase db = database.getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("cus_name", presetname);
        cv.put("cus_temp1", date);
        db.insert("cusprogram", null, cv);

        // Walks every cusprogram row and keeps column 0 of the last row returned; it stays 0 if no
        // row comes back.
        int cpgid = 0;
        Cursor c = db.rawQuery("SELECT * FROM cusprogram", null);
        while (c.moveToNext()) {
            cpgid = c.getInt(0);
        }
        c.close();

        // Insert elements
        for (int i = 0; i < symID.size(); i++) {
            ContentValues ele = new ContentValues();
            ele.put("cus_id", cpgid);
            ele.put("ele_symid", symID.get(i));
            ele.put("ele_color", symColor.get(i));
            ele.put("ele_time", symTime.get(i));
            db.insert("cuselement", null, ele);
        }

        db.close();
        Toast.makeText(ScanResultView.this, R.string.saveresultscan, Toast.LENGTH_LONG).show();
        // Saving also closes the screen, after the toast is shown.
        finish();
    }

    /////////////////////////////////////////////////////
    //ยกเลิกการ bind service ble ตอนปิดหน้า
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during playback stops it and closes the shutter; pending sends and the delayed
        // connect step are dropped.
        if (checkplaybtn) stopPlaying();
        // Drops pending delayed sends and the delayed shutter write queued by onConnected.
        mainThreadHandler.removeCallbacksAndMessages(null);
        // Unbind from the service
        if (isServiceBound) {
            unbindService(mServiceConnection);
        }
        if (mBluetoothLeService != null) {
            // Clearing the callback stops the service from calling into this destroyed activity.
            mBluetoothLeService.setBleCallback(null);
        }
        // Shutdown the executor
        executor.shutdown();
    }
}
