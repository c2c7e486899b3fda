/*
 * Shows a loading screen that prepares local databases, checks for a newer app version and then
 * waits until Bluetooth and location permissions are granted, the Bluetooth adapter is on and a
 * location provider is enabled, before it starts MainView. onCreate applies the stored language,
 * copies the programdb asset when the installed version name differs from the stored one, and
 * copies customdb only when it is absent. It then fetches the latest version on a background
 * thread and hands the result back to the UI thread. The result either shows the update dialog or
 * schedules requirementCheckRunnable on checkRequirementsHandler, which retries failed checks and
 * finally posts the MainView start on mainThreadHandler. The flags hasStartedMainView,
 * gpsDialogShowing and versionCheckFinished stop a second launch, stacked dialogs and checks that
 * would run before the version result.
 */
package com.nortatra.astralstar;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class SplashScreen extends AppCompatActivity {

    /**
     * MainView launches are posted here rather than on checkRequirementsHandler, so onPause's
     * removal of requirementCheckRunnable never cancels a launch that is already pending.
     */
    private final Handler mainThreadHandler = new Handler(Looper.getMainLooper());
    private final Handler checkRequirementsHandler = new Handler(Looper.getMainLooper());

    /**
     * Filled from the package versionName in onCreate, or left empty if that lookup fails; it is
     * shown on screen, stored in preferences and compared with the server version.
     */
    private String app_ver = "";

    /**
     * onRequestPermissionsResult ignores results that carry any other request code.
     */
    private static final int REQUEST_CODE_PERMISSIONS = 1;
    /**
     * Used both as the spacing between retries and as the delay before the next check after a
     * permission is denied.
     */
    private static final int REQUIREMENTS_CHECK_INTERVAL = 2000;
    private static final int MAX_RETRY_COUNT = 5;

    /**
     * Counts the rechecks scheduled after failures; the runnable gives up once it reaches
     * MAX_RETRY_COUNT.
     */
    private int retryCount = 0;

    private ActivityResultLauncher<Intent> requestBluetoothLauncher;

    /**
     * Checks fail and repeat every 2000 ms, so without this flag each failing check would open
     * another location dialog on top of the last.
     */
    private boolean gpsDialogShowing = false;
    /**
     * Set once a launch is committed; after that the runnable returns early and onResume no longer
     * schedules checks.
     */
    private boolean hasStartedMainView = false;
    /**
     * Stays false until the version fetch returns, so an early onResume does not start the
     * permission prompts while the update dialog could still appear.
     */
    private boolean versionCheckFinished = false;

    @Override    // AppCompatActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Important: this BT permission result handler needs to be registered before OnResume()
        requestBluetoothLauncher =
                registerForActivityResult(
                        new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Whatever the result, the check runs again in 300 ms; if the user
                            // declined, askTurnBluetoothOn launches the enable request again on
                            // that check.
                            retryCount = 0;

                            // RESULT_OK means the user turned Bluetooth on, so the toast appears
                            // only in that case.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                Toast.makeText(
                                        SplashScreen.this,
                                        getResources().getString(R.string.bluetoothenable),
                                        Toast.LENGTH_SHORT
                                ).show();
                            }

                            scheduleRequirementCheck(300);
                        }
                );

        SharedPreferences pref = getApplicationContext().getSharedPreferences("setting", MODE_PRIVATE);
        int cLang = pref.getInt("lang", 0);
        // The default "999" makes a first run differ from any other version name, so programdb is
        // copied on first install.
        String previous_ver = pref.getString("app_ver", "999");

        SysFunc.setLang(this, cLang);

        try {
            PackageInfo pInfo = this.getPackageManager().getPackageInfo(getPackageName(), 0);
            app_ver = pInfo.versionName;
        } catch (Exception e) {
            app_ver = "";
            Log.e("SplashScreen", "Cannot read app version: " + e.getMessage());
        }

        // Example: stored "1.2" and installed "1.3" copies programdb again and stores "1.3", while
        // equal versions skip the copy; a failed lookup stores "".
        if (!previous_ver.equals(app_ver)) {
            // checkSymbolLib catches all of its own exceptions, so the new version is stored even
            // when the copy only logged an error.
            checkSymbolLib();
            pref.edit().putString("app_ver", app_ver).apply();
        }

        setContentView(R.layout.activity_splashscreen);
        ImageView imageView = findViewById(R.id.loadingGif);

        Glide.with(this)
                .asGif()
                .load(R.drawable.loadingww)
                .into(imageView);

        TextView loadingversion = findViewById(R.id.loadingversion);
        loadingversion.setText(getResources().getString(R.string.version) + " " + app_ver);

        // customdb is copied only when its file is missing, so data already on the device is kept
        // across updates.
        checkDataCusPro();
        // Returns at once; the requirement checks begin only after the background fetch reports
        // back.
        checkAndroidAppVersion();

        // Back closes the splash, and onDestroy then drops any check or launch that is still
        // pending.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The check for required features and permissions is executed
        // after the version check finished!

        if (versionCheckFinished && !hasStartedMainView) {
            retryCount = 0;
            scheduleRequirementCheck(500);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // While a permission, Bluetooth or settings screen covers the splash, no check runs, so
        // none asks again or uses up the retries; onResume starts them anew.
        checkRequirementsHandler.removeCallbacks(requirementCheckRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A null token removes every pending post, including a MainView launch inside its 1000 ms
        // delay, so nothing starts after the splash is destroyed.
        mainThreadHandler.removeCallbacksAndMessages(null);
        checkRequirementsHandler.removeCallbacksAndMessages(null);
    }

    private final Runnable requirementCheckRunnable = () -> {
        // Queued posts can still run after a launch is committed or while the activity is
        // finishing, so the runnable returns early in those cases.
        if (hasStartedMainView || isFinishing() || isDestroyed()) {
            return;
        }

        // checkAllRequirements also opens permission prompts, the Bluetooth request or the
        // location dialog when a step fails.
        if (checkAllRequirements()) {
            startMainViewSafely();
            return;
        }

        // After the first failed check, up to 5 more checks run 2000 ms apart, so the splash gives
        // up about 10 s later with a toast and finish(). Permission, Bluetooth and location
        // results, and a return to the splash, reset the count.
        if (retryCount < MAX_RETRY_COUNT) {
            retryCount++;
            scheduleRequirementCheck(REQUIREMENTS_CHECK_INTERVAL);
        } else {
            Toast.makeText(
                    getApplicationContext(),
                    getResources().getString(R.string.nopermission),
                    Toast.LENGTH_SHORT
            ).show();
            finish();
        }
    };

    private void scheduleRequirementCheck(long delayMillis) {
        // Removing the pending run first keeps at most one check queued; for example, onResume's
        // 500 ms check followed by a permission result leaves only the later 300 ms one.
        checkRequirementsHandler.removeCallbacks(requirementCheckRunnable);
        checkRequirementsHandler.postDelayed(requirementCheckRunnable, delayMillis);
    }

    private void startMainViewSafely() {
        if (hasStartedMainView || isFinishing() || isDestroyed()) {
            return;
        }

        // The flag is set before the delay, so a second call during the 1000 ms wait returns early
        // instead of queuing another launch.
        hasStartedMainView = true;
        mainThreadHandler.postDelayed(() -> {
            // The user can press back during the delay, so finishing is checked again when the
            // post runs.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            SysFunc.soundsuccess(getApplicationContext());
            startActivity(new Intent(SplashScreen.this, MainView.class));
            // finish removes the splash from the back stack, so back from MainView does not return
            // here.
            finish();
        }, 1000);
    }

    private boolean checkAllRequirements() {
        // The order matters: the Bluetooth step needs BLUETOOTH_CONNECT on API 31 and higher, and
        // each step returns false after starting its own prompt, so only one prompt is open at a
        // time.
        if (!checkAndRequestPermissions()) {
            return false;
        }

        if (!askTurnBluetoothOn()) {
            return false;
        }

        return notifyLocationEnabled();
    }

    private boolean checkAndRequestPermissions() {
        List<String> permissionsNeeded = new ArrayList<>();

        // From API 31 (S) on, Bluetooth scanning and connecting need runtime permissions; below
        // that level only fine location is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addPermissionIfMissing(
                    android.Manifest.permission.BLUETOOTH_SCAN,
                    permissionsNeeded
            );

            addPermissionIfMissing(
                    android.Manifest.permission.BLUETOOTH_CONNECT,
                    permissionsNeeded
            );
        }

        addPermissionIfMissing(
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                permissionsNeeded
        );

        if (!permissionsNeeded.isEmpty()) {
            // The answer arrives later in onRequestPermissionsResult; returning false leaves
            // scheduling to that callback and to the retry count.
            ActivityCompat.requestPermissions(
                    this,
                    permissionsNeeded.toArray(new String[0]),
                    REQUEST_CODE_PERMISSIONS
            );
            Log.w("PermissionCheck", "Missing permissions: " + permissionsNeeded);
            return false;
        }

        Log.d("PermissionCheck", "All required permissions granted");
        return true;
    }

    private void addPermissionIfMissing(String permission, List<String> permissionsNeeded) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsNeeded.add(permission);
            Log.d("PermissionCheck", permission + " missing");
        } else {
            Log.d("PermissionCheck", permission + " granted");
        }
    }

    private boolean askTurnBluetoothOn() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

        // With no Bluetooth system service every check fails, so the retries run out and the
        // splash finishes with the nopermission toast.
        if (bluetoothManager == null) {
            Log.e("BluetoothCheck", "BluetoothManager is null");
            return false;
        }

        BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();

        // With no adapter this toast repeats on each of the six checks (the first plus five
        // retries) before the splash gives up.
        if (mBluetoothAdapter == null) {
            Toast.makeText(
                    this,
                    "Bluetooth is not supported on this device",
                    Toast.LENGTH_SHORT
            ).show();
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // isEnabled needs BLUETOOTH_CONNECT on API 31 and higher, so the permission is checked
            // again here before the adapter is queried.
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.BLUETOOTH_CONNECT
            ) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        try {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent =
                        new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

                // The result goes to the launcher callback registered in onCreate, which schedules
                // the next check.
                requestBluetoothLauncher.launch(enableBtIntent);
                return false;
            }

            return true;
        } catch (SecurityException e) {
            Log.e("BluetoothCheck", "Bluetooth permission error: " + e.getMessage());
            return false;
        } catch (Exception e) {
            Log.e("BluetoothCheck", "Bluetooth enable error: " + e.getMessage());
            return false;
        }
    }

    private boolean notifyLocationEnabled() {
        LocationManager locationManager =
                (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager == null) {
            Log.e("LocationCheck", "LocationManager is null");
            return false;
        }

        // Both start false, so if isProviderEnabled throws, location counts as off and the dialog
        // is shown.
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            Log.e("LocationCheck", "Location check error: " + e.getMessage());
        }

        // Either provider is enough; the dialog appears only when GPS and network location are
        // both off.
        if (!gpsEnabled && !networkEnabled) {
            alertGPS();
            return false;
        }

        return true;
    }

    private void alertGPS() {
        // A check that fails while the dialog is already open, or while the activity is going
        // away, shows nothing new.
        if (gpsDialogShowing || isFinishing() || isDestroyed()) {
            return;
        }

        gpsDialogShowing = true;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(
                SysFunc.popupheading(
                        SplashScreen.this,
                        getResources().getString(R.string.app_name)
                )
        );

        builder.setMessage(getResources().getString(R.string.locationrequest));

        builder.setPositiveButton(
                getResources().getString(R.string.turnon),
                (dialog, which) -> {
                    gpsDialogShowing = false;
                    // Returning from the settings screen resumes the activity, and onResume starts
                    // the checks again.
                    startActivity(
                            new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                    );
                }
        );

        builder.setNegativeButton(
                getResources().getString(android.R.string.cancel),
                (dialog, which) -> {
                    gpsDialogShowing = false;
                    // After a cancel the checks go on, so the dialog can appear again on the next
                    // failure until the retries run out.
                    dialog.dismiss();
                }
        );

        // The dialog cannot be cancelled, so a button or a programmatic dismiss is the only way it
        // closes, and this listener clears the flag in every such case.
        builder.setOnDismissListener(dialog -> gpsDialogShowing = false);
        builder.setCancelable(false);
        builder.show();
    }

    private void checkAndroidAppVersion() {
        // The network call runs off the main thread; its result is handed back through
        // runOnUiThread because scheduling and dialogs happen on the UI thread.
        new Thread(() -> {
            String latestVersion = fetchAndroidAppVersion();

            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // Set even when the fetch failed, so later onResume calls can restart the checks.
                versionCheckFinished = true;

                // A null or blank result means the fetch failed, and the app goes on without an
                // update prompt.
                if (latestVersion == null || latestVersion.trim().isEmpty()) {
                    scheduleRequirementCheck(300);
                    return;
                }

                // Parts compare as numbers: server "1.10" against local "1.9" gives 10 > 9, so the
                // update dialog opens.
                if (app_ver != null && isServerVersionNewer(latestVersion, app_ver)) {
                    showUpdateDialog();
                    return;
                }

                scheduleRequirementCheck(300);
            });
        }).start();
    }

    private String fetchAndroidAppVersion() {
        HttpURLConnection connection = null;

        try {
            URL url = new URL("https://updates.example/androidappver.php?app=astar");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            // The connect wait and the read wait are each limited to 8000 ms, so a server that
            // does not respond delays the checks by at least that long.
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);

            int responseCode = connection.getResponseCode();

            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.e("VersionCheck", "Server response code: " + responseCode);
                return null;
            }

            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream())
            );

            StringBuilder response = new StringBuilder();
            String line;

            // Lines are joined without separators, which leaves a JSON body unchanged.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }

            reader.close();

            // The body must be a JSON object with a true "success" field and a non-blank "version"
            // field; a parse error falls through to the catch and yields null.
            JSONObject json = new JSONObject(response.toString());

            if (!json.optBoolean("success", false)) {
                Log.e("VersionCheck", json.optString("message", "Version check failed"));
                return null;
            }

            String version = json.optString("version", "");

            if (version.trim().isEmpty()) {
                return null;
            }

            return version.trim();
        } catch (Exception e) {
            Log.e("VersionCheck", "Version fetch error: " + e.getMessage());
            return null;
        } finally {
            // The finally block disconnects on every path, including the early returns.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void showUpdateDialog() {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Only Ignore schedules the requirement checks; Update and Download APK finish the splash
        // instead.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);

        dialog.setCustomTitle(
                SysFunc.popupheading(
                        SplashScreen.this,
                        getResources().getString(R.string.app_name)
                )
        );

        dialog.setMessage(getResources().getString(R.string.newupdateavailable));

        dialog.setPositiveButton(
                getResources().getString(R.string.update),
                (d, which) -> {
                    d.dismiss();
                    openGooglePlayOrApk();
                    finish();
                }
        );

        dialog.setNeutralButton(
                getResources().getString(R.string.downloadapk),
                (d, which) -> {
                    d.dismiss();
                    openApkDownload();
                    Toast.makeText(
                            this,
                            getString(R.string.checkapkdownload),
                            Toast.LENGTH_LONG
                    ).show();
                    finish();
                }
        );

        dialog.setNegativeButton(
                getResources().getString(R.string.ignore),
                (d, which) -> {
                    d.dismiss();
                    scheduleRequirementCheck(300);
                }
        );

        // Not cancelable, so the user has to pick one of the three buttons.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void openGooglePlayOrApk() {
        String googlePlayAppLink = "com.nortatra.astralstar";
        String googlePlayLink = "market://details?id=" + googlePlayAppLink;

        Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayLink));
        // Restricting the intent to the store package makes startActivity throw when that app is
        // missing, and the catch then falls back to the APK download.
        goToMarket.setPackage("com.android.vending");

        try {
            startActivity(goToMarket);
        } catch (Exception e) {
            openApkDownload();
            Toast.makeText(
                    this,
                    getString(R.string.checkapkdownload),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private void openApkDownload() {
        String apkLink = "https://downloads.example/download/astral.apk";
        Intent downloadIntent = new Intent(Intent.ACTION_VIEW);
        downloadIntent.setData(Uri.parse(apkLink));

        try {
            // Any app that can view the link may handle it; if none can, the user sees the
            // cannotopenapkdownload toast.
            startActivity(downloadIntent);
        } catch (Exception ee) {
            Toast.makeText(
                    this,
                    getString(R.string.cannotopenapkdownload),
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    private boolean isServerVersionNewer(String serverVersion, String localVersion) {
        try {
            String[] serverParts = serverVersion.split("\\.");
            String[] localParts = localVersion.split("\\.");

            // Missing parts count as 0, so "1.2" and "1.2.0" compare equal and the result is
            // false.
            int max = Math.max(serverParts.length, localParts.length);

            for (int i = 0; i < max; i++) {
                int server = i < serverParts.length ? Integer.parseInt(serverParts[i]) : 0;
                int local = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;

                // The first unequal part decides: "2.0" against "1.9.9" returns true at part 0.
                if (server > local) {
                    return true;
                }

                if (server < local) {
                    return false;
                }
            }

            return false;
        } catch (Exception e) {
            // A part that is not a number, such as "1.2-beta", makes parseInt throw; the result is
            // then true whenever the two strings differ at all.
            return !serverVersion.equals(localVersion);
        }
    }

    private void checkDataCusPro() {
        java.nio.file.Path path = java.nio.file.Paths.get(
                getDatabasePath("customdb").getPath()
        );

        if (path.toFile().exists()) {
            return;
        }

        try {
            // Opening the helper's database creates the databases directory and file first, so
            // Files.newOutputStream has a parent directory to write into.
            DBCustom mDbHelper = new DBCustom(this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.close();
            mDbHelper.close();

            InputStream is = getAssets().open("customdb");

            // With no options, newOutputStream creates or truncates the file, so the asset's bytes
            // replace what the helper just created.
            try (OutputStream os = Files.newOutputStream(path)) {
                byte[] buffer = new byte[1024];
                int read;

                // Copies in 1024-byte chunks until read returns -1 at the end of the asset.
                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception e) {
            // A failed copy is only logged; the splash continues either way.
            Log.e("DatabaseCheck", "Custom DB error: " + e.getMessage());
        }
    }

    /**
     * Unlike checkDataCusPro there is no existence check: onCreate calls this only when the
     * version name changes, and it then overwrites programdb with the bundled asset.
     */
    private void checkSymbolLib() {
        java.nio.file.Path path = java.nio.file.Paths.get(
                getDatabasePath("programdb").getPath()
        );

        try {
            DBLibrary mDbHelper = new DBLibrary(this);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            db.close();
            mDbHelper.close();

            InputStream is = getAssets().open("programdb");

            try (OutputStream os = Files.newOutputStream(path)) {
                byte[] buffer = new byte[1024];
                int read;

                while ((read = is.read(buffer)) != -1) {
                    os.write(buffer, 0, read);
                }
            } finally {
                if (is != null) {
                    is.close();
                }
            }
        } catch (Exception e) {
            Log.e("DatabaseCheck", "Program DB error: " + e.getMessage());
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_CODE_PERMISSIONS) {
            return;
        }

        boolean permissionsGranted = true;

        // An empty result array, which is returned when the request is interrupted, counts as
        // denied.
        if (grantResults.length == 0) {
            permissionsGranted = false;
        } else {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permissionsGranted = false;
                    break;
                }
            }
        }

        retryCount = 0;

        // When permissions are granted, the next check runs after 300 ms; when any is denied, a
        // toast shows and the check runs again after 2000 ms, which requests the missing
        // permissions again.
        if (permissionsGranted) {
            scheduleRequirementCheck(300);
        } else {
            Toast.makeText(
                    this,
                    getResources().getString(R.string.nopermission),
                    Toast.LENGTH_SHORT
            ).show();
            scheduleRequirementCheck(REQUIREMENTS_CHECK_INTERVAL);
        }
    }
}
