/*
 * Provides static helpers and nested UI classes used across the app: locale switching, snackbars
 * and a success sound, fixed byte frames and hex-string parsing, random colour picking by vote,
 * symbol lookups in a SQLite database, and several list adapters plus a bottom loading dialog.
 * colorscnAS counts random draws in a map, and findmostrepeat orders that map's keys by count
 * through ValueComparator. The adapters turn colour codes into hex strings through getColorHex, so
 * those codes must stay within its 1 to 7 range. The symbol lookups open and close their own
 * database on each call, and no mutable state is shared between the static methods.
 */
package com.nortatra.astralstar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.android.material.snackbar.Snackbar;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Every member is static or a static nested class, so callers never need an instance.
 */
public class SysFunc {

    /**
     * Maps a numeric language code from 0 to 10 to a Locale; for example, 3 selects Japanese and 9
     * selects Arabic with no country part.
     */
    public static void setLang(Context context, int language) {
        // Starts from the current default so that any code outside 0 to 10 leaves the language
        // unchanged instead of failing.
        Locale locale = Locale.getDefault();
        switch (language) {
            case 0:
                locale = Locale.ENGLISH;
                break;
            case 1:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
            case 3:
                locale = Locale.JAPANESE;
                break;
            case 4:
                locale = new Locale("ru", "");
                break;
            case 5:
                locale = new Locale("hu", "");
                break;
            case 6:
                locale = new Locale("fr", "");
                break;
            case 7:
                locale = new Locale("de", "");
                break;
            case 8:
                locale = new Locale("nl", "");
                break;
            case 9:
                locale = new Locale("ar", "");
                break;
            case 10:
                locale = new Locale("th", "");
                break;
        }

        // Update the default Locale
        Locale.setDefault(locale);


        // Only the Resources of the passed context are updated; strings loaded from it afterwards
        // resolve against the new locale.
        Resources resources = context.getResources();
        // Works on a copy of the current configuration, which keeps its other fields such as
        // screen size and density while only the locale is replaced.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }


    /**
     * Uses the long duration and overrides the bar's background with a fixed dark colour; the view
     * is only used by Snackbar to find a parent to attach to.
     */
    public static void showSnackbar(View view,String message) {
        // Create a Snackbar with the given message and length
        Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
        snackbar.getView().setBackgroundColor(Color.parseColor("#323232")); // Set custom color

        // Show the Snackbar
        snackbar.show();
    }

    /**
     * Builds an android.resource URI from the package name and the raw resource id, so the sound
     * comes from the app's own res/raw entry rather than a system ringtone.
     */
    public static void soundsuccess(Context context) {
        // Get the URI of the success sound from res/raw
        Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.succs);

        try {
            // getRingtone can return null when the URI cannot be played; that null, or any
            // playback error, lands in the empty catch, so the call never throws and the sound is
            // simply skipped.
            RingtoneManager.getRingtone(context, soundUri).play();
        } catch (Exception ignored) {

        }
    }


    /**
     * Returns two frames in a fixed order: index 0 is 40 bytes long and index 1 is 8 bytes long.
     * Each frame has its two leading values set and is zero-filled after them.
     */
    public static ArrayList<byte[]> laserShutter(){
        ArrayList<byte[]> datashutter = new ArrayList<>();
        // Arrays.copyOf pads the two given chars with '\0' up to the requested length, which
        // supplies the zero tail.
        char[] shutterOn = Arrays.copyOf(new char[]{0xA5, 0x00}, 40);
        byte[] shutterOnByteArr = new byte[40];
        for (int i = 0; i < 40; i++) {
            // Casting a char to byte keeps only the low 8 bits, so 0xA5 is stored as the signed
            // byte -91.
            shutterOnByteArr[i] = (byte) shutterOn[i];
        }
        datashutter.add(shutterOnByteArr);

        char[] shutterOff = Arrays.copyOf(new char[]{0xA5, 0x01}, 8);
        byte[] shutterOffByteArr = new byte[8];
        for (int i = 0; i < 8; i++) {
            shutterOffByteArr[i] = (byte) shutterOff[i];
        }
        datashutter.add(shutterOffByteArr);

        return datashutter;
    }

    /**
     * Returns a new array on each call holding the values 1 through 7 in order, the same range
     * getColorHex accepts.
     */
    public static byte[] laserColor(){
        return new byte[]{0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07};
    }

    /**
     * Parses each hex string into bytes, two characters per byte, and keeps the output in the same
     * order as the input list.
     */
    public static ArrayList<byte[]> convertStringtoByteArr(ArrayList<String> hexList){
        ArrayList<byte[]> outputarr = new ArrayList<>();
        for (int i = 0; i < hexList.size(); i++) {
            String s = hexList.get(i).trim();
            int len = s.length();
            // Trimming first lets surrounding spaces pass. An odd length makes charAt(j + 1) run
            // past the end on the last pair and throw, so strings must have an even number of hex
            // digits.
            byte[] data = new byte[len / 2];
            for (int j = 0; j < len; j += 2) {
                // The high digit is shifted four bits left and the low digit added; for example,
                // "1F" gives (1 << 4) + 15 = 31. Character.digit returns -1 for a non-hex
                // character, and that -1 is folded into the byte without any error.
                data[j / 2] = (byte) ((Character.digit(s.charAt(j), 16) << 4) + Character.digit(s.charAt(j + 1), 16));
            }
            outputarr.add(data);
        }
        return outputarr;
    }

    /**
     * Code 1 gives "#FFFFFF" and code 7 gives "#00FFFF". Any code outside 1 to 7 throws
     * ArrayIndexOutOfBoundsException, and a null Integer throws on unboxing.
     */
    public static String getColorHex(Integer colorCode) {
        String[] colors = {"#FFFFFF", "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#FF00FF", "#00FFFF"};
        return colors[colorCode - 1];
    }

    /**
     * Finds the smallest value and drops its last three decimal digits. An empty array throws at
     * arr[0].
     */
    public static int commonThousandsPart(long[] arr) {
        //find smallest value
        long min = arr[0];
        for (long num : arr) {
            if (num < min) {
                min = num;
            }
        }

        //get the more significant part for the smallest values
        long reducedMin = (min / 1000) * 1000;

        // Example: {12345, 9876, 20000} has a minimum of 9876, and (9876 / 1000) * 1000 = 9000.
        // Division truncates toward zero, so -1500 gives -1000. Results outside the int range are
        // cut by the narrowing cast.
        return (int) reducedMin;
    }

    // Helper function to reduce values until they are less than or equal to 9
    public static int normalizeValue(int value) {
        // Halves with integer division until the value is 9 or less; for example, 37 becomes 18
        // and then 9, and 10 becomes 5. Values already at 9 or below, including negatives, are
        // returned unchanged.
        while (value > 9) {
            value = value / 2;
        }
        return value;
    }

    /**
     * Draws freq random numbers from 1 to 7, counts how often each appears, and returns the one
     * drawn most often. The result feeds getColorHex's range.
     */
    public static int colorscnAS(long freq){
        Map<Integer, Long> colorCounts = new HashMap<>();
        SecureRandom mRandom = new SecureRandom();
        try {
            int[] numbers = { 1,2,3,4,5,6,7 };
            // When freq is zero or negative the loop never runs and colorCounts stays empty.
            for (int i = 0; i < freq; i++) {
                int randomIndex = mRandom.nextInt(numbers.length);
                int num = numbers[randomIndex];
                colorCounts.put(num, colorCounts.getOrDefault(num, 0L) + 1L);
            }
        } catch (Exception ignored) {

        }
        int highestCol = 0;
        // findmostrepeat returns keys from the highest count down, so only the first entry is
        // kept. Between colours with equal counts, the one the TreeMap placed first wins.
        ArrayList<Integer> rlist = SysFunc.findmostrepeat(colorCounts);
        for(int x =0; x < rlist.size(); x++){
            if (x == 0) {
                highestCol = rlist.get(x);
            }

        }
        // An empty list happens only when no draws were made; it falls back to 1 so the result is
        // still a valid colour code.
        if(rlist.isEmpty()){
            highestCol = 1;
        }
        return highestCol;
    }
    /**
     * Orders the map's keys by descending value, using a TreeMap built on ValueComparator over the
     * same map. Only the key order is read back from that TreeMap; its lookups are not used. For
     * example, counts {3=5, 6=9} give [6, 3].
     */
    public static ArrayList<Integer> findmostrepeat(Map<Integer, Long> freqmap) {
        ValueComparator<Integer, Long> vc = new ValueComparator<>(freqmap);
        Map<Integer, Long> sortedMap = new TreeMap<Integer, Long>(vc);
        sortedMap.putAll(freqmap);
        return new ArrayList<>(sortedMap.keySet());
    }

    /**
     * Returns the description column picked by language_code from the symboldes row matching
     * symID. It returns null when no row matches or when any error occurs, and errors are only
     * logged.
     */
    public static String getSymDescription(Context context, int language_code, String symID){
        String symDes = null;

        // Try-with-resources closes both the database and its helper on every exit path, including
        // an exception.
        try (DBLibrary dbLibrary = new DBLibrary(context); SQLiteDatabase db1 = dbLibrary.getWritableDatabase()) {
            String query = "SELECT * FROM symboldes WHERE sym_id = ?";
            Cursor cursor = db1.rawQuery(query, new String[]{symID});
            if (cursor.moveToFirst()) {
                do{
                    // The column is chosen by position in SELECT *, so language code 0 reads the
                    // third column, and the table's column order must match the codes. If several
                    // rows match, the loop leaves the last one's value.
                    symDes = cursor.getString(language_code + 2);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e) {
            Log.e("DesName", "Error fetching Des Name data", e);
        }
        return symDes;
    }

    /**
     * Works like getSymDescription but reads from the symbol table. The language columns there
     * start one position later, at index language_code + 3.
     */
    public static String getSymName(Context context, int language_code, String symID){
        String symName = null;

        try (DBLibrary dbLibrary = new DBLibrary(context); SQLiteDatabase db1 = dbLibrary.getWritableDatabase()) {
            String query = "SELECT * FROM symbol WHERE sym_id = ?";
            Cursor cursor = db1.rawQuery(query, new String[]{symID});
            if (cursor.moveToFirst()) {
                do{
                    // Language code 0 reads column index 3 of the symbol row. An index beyond the
                    // column count throws and is caught below, which leaves null.
                    symName = cursor.getString(language_code + 3);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e) {
            Log.e("SymList", "Error fetching symbol data", e);
        }
        return symName;
    }

    /**
     * Reads a fixed column from the matching symbol row whatever the language. It shares its query
     * and its null-on-miss or null-on-error behaviour with getSymName.
     */
    public static String getSymCom(Context context, String symID) {
        String com = null;

        try (DBLibrary dbLibrary = new DBLibrary(context); SQLiteDatabase db1 = dbLibrary.getWritableDatabase()) {
            String query = "SELECT * FROM symbol WHERE sym_id = ?";
            Cursor cursor = db1.rawQuery(query, new String[]{symID});
            if (cursor.moveToFirst()) {
                do{
                    // Column index 2 is the third column of the symbol row, the one just before
                    // the language columns that getSymName reads.
                    com = cursor.getString(2);
                }while (cursor.moveToNext());
            }
            cursor.close();
        }catch (Exception e) {
            Log.e("SymList", "Error fetching symbol data", e);
        }
        return com;
    }

    /**
     * Builds a styled TextView meant to serve as a custom dialog title, with a bold font, an icon
     * on the left and a dark background. A new view is created on every call, so each dialog gets
     * its own.
     */
    public static TextView popupheading(Context context, String heading){
        TextView title = new TextView(context);
        // You Can Customise the Title
        title.setText(heading);
        // setPadding takes raw pixels, so this spacing looks smaller on higher-density screens.
        // setTextSize with a single argument uses sp.
        title.setPadding(20, 30, 20, 30);
        title.setTextSize(20);
        Typeface typeface = ResourcesCompat.getFont(context, R.font.rubikregular);
        title.setTypeface(typeface, Typeface.BOLD);
        title.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(context, R.drawable.resized_icon), null, null, null);
        title.setCompoundDrawablePadding(20);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setBackgroundColor(Color.parseColor("#263238"));
        return title;
    }

    /**
     * Compares keys by the values they map to in the given map, from largest to smallest. The map
     * is held by reference, so later changes to it affect the ordering.
     */
    public static class ValueComparator<K, V extends Comparable<V>> implements Comparator<K> {
        Map<K, V> map;

        public ValueComparator(Map<K, V> map) {
            this.map = map;
        }

        @Override
        public int compare(K keyA, K keyB) {
            // Comparing keyB's value to keyA's reverses the natural order, which puts larger
            // counts first. A key missing from the map makes requireNonNull throw.
            int compare
                    = Objects.requireNonNull(map.get(keyB))
                    .compareTo(map.get(keyA));
            // Equal values return 1 instead of 0, so a TreeMap never treats two keys with the same
            // count as duplicates and keeps both.
            if (compare == 0)
                return 1;
            else
                return compare;
        }
    }

    // region MODAL POPUP CHECKBOX
    static class PopupDialogCustomAdapterColor extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        private final SparseBooleanArray checkedItems; // To keep track of checked items

        /**
         * Checked state is kept by list position in checkedItems, not in the row views, because
         * ListView recycles those views.
         */
        public PopupDialogCustomAdapterColor(Context context, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, items);
            mContext = context;
            checkedItems = new SparseBooleanArray();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Uses the ViewHolder stored in the view's tag so that reused rows skip the
            // findViewById lookups.
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.item_text);
                holder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(getItem(position));
            // The old listener is detached before setChecked; otherwise restoring this row's state
            // on a recycled view would write it under the position the view last showed.
            holder.checkBox.setOnCheckedChangeListener(null); // Temporarily remove listener
            holder.checkBox.setChecked(checkedItems.get(position, false)); // Set the checked state

            // Set listener to handle check state change
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                // The lambda captures this call's position, so each bind records changes for the
                // row it currently shows. Unchecking stores false rather than removing the entry.
                checkedItems.put(position, isChecked); // Update the map
            });

            return convertView;
        }

        /**
         * Returns the live array, not a copy. Positions that were never toggled are absent, so
         * callers should read them with a default of false.
         */
        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }
    /**
     * Behaves the same as PopupDialogCustomAdapterColor, with the same layout, the same
     * position-keyed checked state and the same detach-then-restore of the listener.
     */
    static class PopupDialogCustomAdapterCheck extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        private final SparseBooleanArray checkedItems; // To keep track of checked items

        public PopupDialogCustomAdapterCheck(Context context, CharSequence[] items) {
            super(context, R.layout.itemlistpopup_checkbox, items);
            mContext = context;
            checkedItems = new SparseBooleanArray();
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.itemlistpopup_checkbox, parent, false);
                holder = new ViewHolder();
                holder.textView = convertView.findViewById(R.id.item_text);
                holder.checkBox = convertView.findViewById(R.id.item_checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(getItem(position));
            holder.checkBox.setOnCheckedChangeListener(null); // Temporarily remove listener
            holder.checkBox.setChecked(checkedItems.get(position, false)); // Set the checked state

            // Set listener to handle check state change
            holder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> checkedItems.put(position, isChecked));

            return convertView;
        }

        public SparseBooleanArray getCheckedItems() {
            return checkedItems;
        }

        static class ViewHolder {
            TextView textView;
            CheckBox checkBox;
        }
    }
    // endregion

    // region MODAL POPUP ICON PRESETLISTADAPT
    static class PopupDialogCustomAdapter extends ArrayAdapter<CharSequence> {
        private final Context mContext;
        private final int mResource;

        /**
         * Accepts any row layout resource; getView fills in a title only when that layout contains
         * an itemTitle view.
         */
        public PopupDialogCustomAdapter(Context context, int resource, CharSequence[] objects) {
            super(context, resource, objects);
            mContext = context;
            mResource = resource;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // A recycled view is reused as is, so everything set below must be set on every bind.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(mResource, parent, false);
            }

            TextView textView = convertView.findViewById(R.id.itemTitle); // TextView in your list item layout
            // The null check lets layouts without an itemTitle view still render, just without
            // text.
            if (textView != null) {
                textView.setText(getItem(position)); // Set title based on position
            }

            // The background is applied on every bind, which also covers views that were not
            // created by this adapter.
            convertView.setBackgroundResource(R.drawable.listselecthilight); // Set background

            return convertView;
        }
    }
    // endregion MODAL POPUP ICON PRESETLISTADAPT

    // region LOADING DIALOG
    public static class LoadingDialog {
        /**
         * Replaced on each showDialog call, so dismissDialog only reaches the most recently shown
         * dialog.
         */
        private Dialog dialog;
        private final Activity activity;
        /**
         * Read at cancel time, not when showDialog runs, so it can be set before or after the
         * dialog is shown.
         */
        private DialogInterface.OnCancelListener onCancelListener;

        public LoadingDialog(Activity activity) {
            this.activity = activity;
        }

        /**
         * Builds a new cancelable dialog pinned to the bottom of the screen, plays an animated GIF
         * in it, and shows it.
         */
        public void showDialog() {
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); // Remove title bar
            dialog.setCancelable(true); // Make it cancelable

            // Inflate the layout
            dialog.setContentView(R.layout.item_dialogloading);

            // Set window properties to position the dialog at the bottom
            if (dialog.getWindow() != null) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); // Set transparent background

                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.copyFrom(dialog.getWindow().getAttributes());
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL; // Position at the bottom
                // Converts 80dp to pixels with rounding; at density 2.0 that is 80 * 2.0 + 0.5 =
                // 160.5, which truncates to 160 px.
                params.y = (int) (80 * activity.getResources().getDisplayMetrics().density + 0.5f); // Adjust Y position as needed (80dp from the bottom)
                dialog.getWindow().setAttributes(params);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT); // Width full, height wrap content
            }

            // Find the ImageView and load the GIF using Glide
            ImageView gifImageView = dialog.findViewById(R.id.gifImageView);

            // Glide is bound to the activity's lifecycle, so the GIF load stops when the activity
            // is destroyed.
            Glide.with(activity)
                    .asGif()
                    .load(R.drawable.loadingww) // GIF
                    .transition(DrawableTransitionOptions.withCrossFade()) // Fade in transition
                    .into(gifImageView);

            // Set the OnCancelListener for the dialog
            dialog.setOnCancelListener(dialog -> {
                // Back presses and outside touches cancel the dialog; the cancel event is
                // forwarded only when a listener has been registered.
                if (onCancelListener != null) {
                    onCancelListener.onCancel(dialog);
                }
            });

            dialog.show();
        }

        /**
         * Safe to call when nothing was shown or the dialog is already closed, because it checks
         * for null and for isShowing.
         */
        public void dismissDialog() {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

        // Method to set the OnCancelListener
        public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
            // Replaces any earlier listener; passing null turns forwarding off.
            this.onCancelListener = listener;
        }
    }
    // endregion

    // region ADAPTER FOR SYMBOL ICON AND PRESETLIST
    static class CustomAdapterPreset extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> preNameList;
        private final ArrayList<String> preDateList;

        /**
         * The row count comes from preNameList. preDateList must have at least as many entries or
         * getView throws IndexOutOfBoundsException.
         */
        public CustomAdapterPreset(Context context, ArrayList<String> preNameList, ArrayList<String> preDateList) {
            super(context, R.layout.itemlist_iconfrequency, preNameList);
            this.context = context;
            this.preNameList = preNameList;
            this.preDateList = preDateList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            if (convertView == null) {
                // Rows are inflated from itemlist_iconpreset, not from the layout given to super,
                // so the prename and predate views must exist in that layout.
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconpreset, parent, false);
            }

            TextView prenameTextView = convertView.findViewById(R.id.prename);
            TextView predateTextView = convertView.findViewById(R.id.predate);

            prenameTextView.setText(preNameList.get(position));
            predateTextView.setText(preDateList.get(position));

            return convertView;
        }
    }
    
    
    /**
     * Each row shows a name, an icon and a "seconds" label, all tinted by the colour code at the
     * same position. The three lists must line up by index, and every colour code must fall in
     * getColorHex's 1 to 7 range.
     */
    static class CustomAdapterIconColorPreset extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> nameList;
        private final ArrayList<Integer> colorList;
        private final ArrayList<Integer> timeList;
        private int selectedPosition = -1; // To keep track of the selected item

        public CustomAdapterIconColorPreset(Context context, ArrayList<String> nameList, ArrayList<Integer> colorList, ArrayList<Integer> timeList) {
            super(context, R.layout.itemlist_iconfrequency, nameList);
            this.context = context;
            this.nameList = nameList;
            this.colorList = colorList;
            this.timeList = timeList;
        }

        /**
         * Passing -1 clears the highlight. notifyDataSetChanged makes every visible row rebind, so
         * the previously highlighted row loses its background.
         */
        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged(); // Trigger a refresh of the list view
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                holder = new ViewHolder();
                holder.tvIcon = convertView.findViewById(R.id.iconlist);
                holder.tvName = convertView.findViewById(R.id.list);
                holder.tvNum = convertView.findViewById(R.id.num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(nameList.get(position));
            // The colour code is mapped to a hex string once per bind and then parsed for each of
            // the three views that use it.
            String col = SysFunc.getColorHex(colorList.get(position));

            // An Integer of 30 renders as "30 Seconds". A null entry renders as "null Seconds"
            // because of string concatenation.
            holder.tvNum.setText(timeList.get(position) + " Seconds");
            holder.tvIcon.setColorFilter(Color.parseColor(col), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.tvNum.setTextColor(Color.parseColor(col));
            holder.tvName.setTextColor(Color.parseColor(col));

            // Set background color based on selection
            if (position == selectedPosition) {
                // Both branches set the background because a recycled view may still carry the
                // highlight from a row it showed earlier.
                convertView.setBackgroundColor(Color.parseColor("#455A64")); // Highlight selected item
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT); // Default background for unselected items
            }

            return convertView;
        }

        private static class ViewHolder {
            ImageView tvIcon;
            TextView tvName;
            TextView tvNum;
        }
    }

    /**
     * Like CustomAdapterIconColorPreset but without times: it shows a tinted icon and name per
     * row, uses the same selection highlighting and follows the same 1 to 7 colour-code rule.
     */
    static class CustomAdapterIconColor extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> symNamelist;
        private final ArrayList<Integer> symColorlist;
        private int selectedPosition = -1; // To keep track of the selected item

        public CustomAdapterIconColor(Context context, ArrayList<String> symNamelist, ArrayList<Integer> symColorlist) {
            super(context, R.layout.itemlist_iconfrequency, symNamelist);
            this.context = context;
            this.symNamelist = symNamelist;
            this.symColorlist = symColorlist;
        }

        public void setSelectedPosition(int position) {
            this.selectedPosition = position;
            notifyDataSetChanged(); // Trigger a refresh of the list view
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                holder = new ViewHolder();
                holder.tvIcon = convertView.findViewById(R.id.iconlist);
                holder.tvName = convertView.findViewById(R.id.list);
                holder.tvNum = convertView.findViewById(R.id.num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(symNamelist.get(position));
            // The count view is hidden on every bind, while its colour is still set so the view
            // keeps a consistent tint.
            holder.tvNum.setVisibility(View.GONE);
            // symColorlist must be at least as long as symNamelist, since every row reads the
            // colour code at its own position.
            String col = SysFunc.getColorHex(symColorlist.get(position));
            holder.tvIcon.setColorFilter(Color.parseColor(col), android.graphics.PorterDuff.Mode.SRC_IN);
            holder.tvNum.setTextColor(Color.parseColor(col));
            holder.tvName.setTextColor(Color.parseColor(col));

            // Set background color based on selection
            if (position == selectedPosition) {
                convertView.setBackgroundColor(Color.parseColor("#455A64")); // Highlight selected item
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT); // Default background for unselected items
            }

            return convertView;
        }

        private static class ViewHolder {
            ImageView tvIcon;
            TextView tvName;
            TextView tvNum;
        }
    }

    /**
     * Lists names with an optional count beside each one; the row count follows nameList.
     */
    static class CustomAdapterIcon extends ArrayAdapter<String> {
        private final Context context;
        private final ArrayList<String> nameList;
        private final ArrayList<String> numList;

        /**
         * The row count comes from nameList; numList may be null or shorter than nameList.
         */
        public CustomAdapterIcon(Context context, ArrayList<String> nameList, ArrayList<String> numList, ArrayList<Integer> imageList) {
            super(context, R.layout.itemlist_iconfrequency, nameList);
            this.context = context;
            this.nameList = nameList;
            this.numList = numList;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            ViewHolder holder;

            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.itemlist_iconfrequency, parent, false);
                holder = new ViewHolder();
                holder.tvName = convertView.findViewById(R.id.list);
                holder.tvNum = convertView.findViewById(R.id.num);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(nameList.get(position));

            // Rows without a matching count hide the count view entirely, and rows with one make
            // it visible again, which resets any state left on a recycled view.
            if (numList != null && position < numList.size()) {
                holder.tvNum.setText(numList.get(position));
                holder.tvNum.setVisibility(View.VISIBLE);
            } else {
                holder.tvNum.setVisibility(View.GONE);
            }
            return convertView;
        }
        private static class ViewHolder {
            TextView tvName;
            TextView tvNum;
        }
    }
    // endregion
}
