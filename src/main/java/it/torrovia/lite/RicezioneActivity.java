/*
 * Downloads glucose and ketone readings from a blood glucose meter over classic Bluetooth or
 * Bluetooth Low Energy, or shows an NFC prompt for some meters, and stores new readings through
 * TorroviaProvider. onStart and onResume load the settings row of t_parametri into fields and lay
 * out the screen. The button's onClick checks Bluetooth and location permission, then calls
 * runDownload, or _discovery when no meter address is stored. runDownload picks one download
 * method on a worker thread; each takes the wake lock, fetches raw text, saves only unseen
 * readings, updates sync time and counters, and signals the user. Connector callbacks report
 * progress through changeState.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;
import it.torrovia.utility.MarshMallowPermission;
import it.torrovia.utility.Utility;
import it.evvitro.libgluco.bluetooth.ArkrayConnector;
import it.evvitro.libgluco.bluetooth.BLEApexbioconnector;
import it.evvitro.libgluco.bluetooth.BLEArkray;
import it.evvitro.libgluco.bluetooth.GlucomenAreo;
import it.evvitro.libgluco.bluetooth.MenariniConnector;
import it.evvitro.libgluco.bluetooth.MendorConnector;
import it.evvitro.libgluco.bluetooth.MeterConnector;
import it.evvitro.libgluco.bluetooth.MeterDelegateBle;
import it.evvitro.libgluco.bluetooth.MeterDiscoverer;
import it.evvitro.libgluco.commons.Result;
import it.evvitro.libgluco.commons.ResultAero;
import it.evvitro.libgluco.commons.ResultParserAero;
import it.evvitro.libgluco.commons.ResultsParser;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

/**
 * Acts as the click listener of the receive button and as the delegate of both connector
 * interfaces. Every connector callback below only changes the spinner title through changeState,
 * except the two whose bodies are empty.
 */
public class RicezioneActivity extends Activity implements android.view.View.OnClickListener, MeterConnector.MeterDelegate, MeterDelegateBle {
    /**
     * sdf_h turns a reading's "HH:mm" time into the ora column. Parsed alone, it gives
     * milliseconds since the epoch for that time on the epoch day, in the default time zone, so
     * ora holds only the time of day.
     */
    SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");
    SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat sdf_parse22 = new SimpleDateFormat("MM/dd/yyyyHH:mm:ss");
    SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    /**
     * sdf_db is given the reading date with a fixed noon time appended, so every reading of one
     * day gets the same data value and that column keeps only the day.
     */
    SimpleDateFormat sdf_db = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
    /**
     * sdf_Shealth combines a reading's date and time into one full timestamp, which is passed to
     * Smana when the health export is on.
     */
    SimpleDateFormat sdf_Shealth = new SimpleDateFormat("dd-MM-yyyy HH:mm");
    /**
     * Holds the BLE connector built in download_BLE_ARKRAY; because it is static, every instance
     * of this activity shares it.
     */
    private static BLEArkray bleconn;
    private SharedPreferences preferences;
    /**
     * connectTries counts retries of the classic Bluetooth download methods. With MAX_CONN_TRIES
     * at 4, a failing connection is tried five times: at counts 0, 1, 2 and 3 each failure
     * retries, and at 4 the counter is reset and the run ends in an error or a discovery.
     */
    private int connectTries = 0;
    private int MAX_CONN_TRIES = 4;
    private SharedPreferences.Editor editor;
    NfcAdapter adapter;
    PowerManager powerManager;
    /**
     * Created in onCreate as a full wake lock, which keeps screen and CPU on. Each download method
     * acquires it and release() lets it go 5 s later. Wake locks are reference-counted by default,
     * so each acquire needs its own release.
     */
    public PowerManager.WakeLock wakeLock;
    /**
     * Highest _id in t_risultati when the activity was created, read by getHighestID; it is 0 when
     * the table is empty.
     */
    private int MAX_ID;
    /**
     * Day-period boundaries, read in onResume. Utility.getPeriod compares a reading's HH:mm time
     * with them to fill the periodo column.
     */
    String digiuno, mattino, primo_p, tardo_p, sera, notte;
    /**
     * Copies of t_parametri values. meter selects the download method; autoweb equal to "N", or
     * null, keeps fl_invio unset; aerotipo and noaerotipo pick the connection type; shealthfromdb
     * equal to "S" also sends readings to Smana.
     */
    String meter, autoweb, aerotipo, shealthfromdb;
    /**
     * Stored as "1" or "2". onResume replaces these with "mg/dL" or "mmol/L", the form the save
     * methods compare with and pass to getValueUm.
     */
    String umGlicemia;
    String noaerotipo;
    ImageView icona;
    TextView txtLastSync, txtReceived, txtSaved, txttitolo;
    /**
     * Counters shown by updateCounter. onClick and updateCounter reset both to 0, and the save
     * methods raise them on the worker thread.
     */
    int received = 0;
    int saved = 0;
    /**
     * discoveryDone becomes true once a discovery has started in this run; when classic retries
     * run out, it decides between an error toast and a new discovery. discoveryCount limits
     * repeated scans to three, at counts 0, 1 and 2, after which bluetooth_not_found is shown.
     */
    boolean discoveryDone = false;
    int discoveryCount = 0;
    /**
     * Created lazily by _showSpinner and replaced only when it is no longer showing. changeState
     * writes into its title view and tryDismiss closes it.
     */
    public SpotsDialog waitSpinner;
    private MarshMallowPermission marshMallowPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ricezione);

        // Preload the AsyncTask class
        try {
            // Loading the class here runs its static initialisation on the main thread before any
            // worker thread can reach it; a failure is ignored.
            Class.forName("android.os.AsyncTask");
        } catch (Exception e) {
        }

        // Helper for the Marshmallow permissions
        marshMallowPermission = new MarshMallowPermission(this);

        // Get the Power status
        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // The lock is only created here; nothing holds it until a download method calls acquire().
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");

        // getHighestID opens and closes its own database handle, so this call does not depend on
        // any other database use.
        MAX_ID = getHighestID();
        txtLastSync = (TextView) findViewById(R.id.txtLastSync);
        txtReceived = (TextView) findViewById(R.id.txtReceived);
        txtSaved = (TextView) findViewById(R.id.txtSaved);
        txttitolo = (TextView) findViewById(R.id.textView1);
        icona = (ImageView) findViewById(R.id.iconbtnfc);
    }

    @Override
    protected void onPause() {
        // While paused, the activity may follow the sensor into any orientation; onPostResume
        // fixes it to portrait again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        super.onPause();

    }

    @Override
    protected void onStart() {
        super.onStart();

        Button btn = (Button) findViewById(R.id.btnReceive);

        // Only the first row of t_parametri is used, and the code requires the table to hold at
        // least one row.
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor pcur = mDb.rawQuery("select * from t_parametri", null);
        // If the first query finds no row, the cursor is closed and the same query is run once
        // more; the second result is used as it is.
        if (pcur.moveToFirst() != true) {
            if (pcur != null && !pcur.isClosed()) {
                pcur.close();
            }
            pcur = mDb.rawQuery("select * from t_parametri", null);
            pcur.moveToFirst();
        }
        meter = pcur.getString(pcur.getColumnIndex("meter"));
        autoweb = pcur.getString(pcur.getColumnIndex("web_server_auto"));
        aerotipo = pcur.getString(pcur.getColumnIndex("areo_nfc_bt"));
        noaerotipo = pcur.getString(pcur.getColumnIndex("noareo_bt_btle"));

        // A missing meter code counts as "1" and a missing aerotipo as "0". With "0", meters 8, 9,
        // 11 and 13 get the NFC layout below.
        if (meter == null) {
            meter = "1";
        }

        if (aerotipo == null) {
            aerotipo = "0";
        }

        // NFC layout: the button is disabled and shows the nfc_near text, the title switches to
        // ricezione2, and the received counter is hidden.
        if ((meter.equals("8") || meter.equals("9") || meter.equals("11") || meter.equals("13")) && aerotipo.equals("0")) {
            btn.setEnabled(false);
            btn.setText(R.string.nfc_near);

            icona.setBackgroundResource(R.drawable.nfc_logo);

            // Sizes are in dp scaled by display density; at density 2.0 the icon becomes 560
            // pixels wide by 360 high.
            final float scale = this.getResources().getDisplayMetrics().density;

            icona.getLayoutParams().height = (int) (180 * scale);
            icona.getLayoutParams().width = (int) (280 * scale);
            txttitolo.setText(R.string.ricezione2);
            txtReceived.setVisibility(View.INVISIBLE);
        } else {
            btn.setEnabled(true);
            btn.setText(R.string.btnReceive);

            icona.setBackgroundResource(R.drawable.bluetooth);

            // Bluetooth layout sizes: at density 2.0 the icon becomes 400 pixels wide by 200 high.
            final float scale = this.getResources().getDisplayMetrics().density;

            icona.getLayoutParams().height = (int) (100 * scale);
            icona.getLayoutParams().width = (int) (200 * scale);

            txtReceived.setVisibility(View.VISIBLE);

            txttitolo.setText(R.string.ricezione);
        }

        // Manage the click of the button
        btn.setOnClickListener(this);

        // The cursor, database and helper are closed only after every value has been read from the
        // row.
        pcur.close();
        mDb.close();
        mDbHelper.close();
    }

    @Override
    protected void onPostResume() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onPostResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Settings are read again on every resume, so changes made on another screen take effect
        // when the user comes back.
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor pcur = mDb.rawQuery("select * from t_parametri", null);
        if (pcur.moveToFirst() != true) {
            if (pcur != null && !pcur.isClosed()) {
                pcur.close();
            }
            pcur = mDb.rawQuery("select * from t_parametri", null);
            pcur.moveToFirst();
        }
        txttitolo = (TextView) findViewById(R.id.textView1);

        // Only onResume loads the period bounds, the health flag and the unit. The save methods
        // depend on these, so a download must follow an onResume.
        digiuno = pcur.getString(pcur.getColumnIndex("digiuno"));
        mattino = pcur.getString(pcur.getColumnIndex("mattino"));
        primo_p = pcur.getString(pcur.getColumnIndex("primo_pomeriggio"));
        tardo_p = pcur.getString(pcur.getColumnIndex("tardo_pomeriggio"));
        sera = pcur.getString(pcur.getColumnIndex("sera"));
        notte = pcur.getString(pcur.getColumnIndex("notte"));
        shealthfromdb = pcur.getString(pcur.getColumnIndex("shealth"));
        umGlicemia = pcur.getString(pcur.getColumnIndex("um_glicemia"));
        meter = pcur.getString(pcur.getColumnIndex("meter"));
        autoweb = pcur.getString(pcur.getColumnIndex("web_server_auto"));

        icona = (ImageView) findViewById(R.id.iconbtnfc);

        aerotipo = pcur.getString(pcur.getColumnIndex("areo_nfc_bt"));
        noaerotipo = pcur.getString(pcur.getColumnIndex("noareo_bt_btle"));

        if (meter == null) {
            meter = "1";
        }

        // Unlike in onStart, a missing aerotipo becomes "" here. That does not match "0", so the
        // Bluetooth layout is used for it.
        if (aerotipo == null) {
            aerotipo = "";
        }

        if (noaerotipo == null) {
            noaerotipo = "";
        }


        if ((meter.equals("8") || meter.equals("9") || meter.equals("11") || meter.equals("13")) && aerotipo.equals("0")) {

            Button btn = (Button) findViewById(R.id.btnReceive);
            btn.setText(R.string.nfc_near);

            icona.setBackgroundResource(R.drawable.nfc_logo);

            final float scale = this.getResources().getDisplayMetrics().density;

            icona.getLayoutParams().height = (int) (180 * scale);
            icona.getLayoutParams().width = (int) (280 * scale);
            btn.setEnabled(false);
            txttitolo.setText(R.string.ricezione2);
            txtReceived.setVisibility(View.INVISIBLE);

            // Check if NFC is active on the device
            adapter = NfcAdapter.getDefaultAdapter(this);
            // A null default adapter means the device has no NFC hardware. An adapter that is
            // present but disabled sends the user to the NFC settings screen.
            if (adapter == null) {
                Toast.makeText(getApplicationContext(), "Device incompatible with NFC, change Meter or change connection type !", Toast.LENGTH_LONG).show();
            } else {
                if (!adapter.isEnabled()) {
                    Toast.makeText(getApplicationContext(), "Please activate NFC and press Back to return to the application!", Toast.LENGTH_LONG).show();
                    startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
                }
            }
        } else {
            Button btn = (Button) findViewById(R.id.btnReceive);
            btn.setText(R.string.btnReceive);

            icona.setBackgroundResource(R.drawable.bluetooth);

            final float scale = this.getResources().getDisplayMetrics().density;

            txtReceived.setVisibility(View.VISIBLE);

            icona.getLayoutParams().height = (int) (100 * scale);
            icona.getLayoutParams().width = (int) (200 * scale);

            btn.setEnabled(true);
            txttitolo.setText(R.string.ricezione);

            // Check Marshmallow Permission
            if (aerotipo.equals("2") || noaerotipo.equals("1") || meter.equals("10")) {
                if (!marshMallowPermission.checkLocationPermission()) {
                    Log.d("RicezioneActivity", "checkLocationPermission -> call requestPermissionForLocation");
                    // When the request cannot be made, the button text changes to open settings;
                    // onClick then sends the user to the app's settings page for the same case.
                    if (!marshMallowPermission.requestPermissionForLocation()) {
                        // Change button text to open settings
                        btn.setText(R.string.btnOpenSettings);
                    }
                }
            }
        }

        // Check the Measurement Unit
        if (umGlicemia.equals("1")) {
            umGlicemia = "mg/dL";
        } else {
            if (umGlicemia.equals("2")) {
                umGlicemia = "mmol/L";
            }
        }

        {
            pcur.close();
            mDb.close();
            mDbHelper.close();
        }

        // Sync stuff
        preferences = getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
        editor = preferences.edit();
        txtLastSync.setText(preferences.getString("LastSyncDate", "-"));
    }

    public void onClick(View v) {
        // A device without Bluetooth (null adapter) falls through to the download branch. Only an
        // adapter that is present but switched off sends the user to the Bluetooth settings, and
        // the click then ends there.
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Verifichiamo che sia supportato il BT e che sia abilitato
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
            Intent intentOpenBluetoothSettings = new Intent();
            intentOpenBluetoothSettings.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivity(intentOpenBluetoothSettings);
        } else {
            // Initialize the vars
            received = 0;
            saved = 0;
            connectTries = 0;
            discoveryCount = 0;
            discoveryDone = false;

            // Start download section
            DatabaseHelper mDbHelper = new DatabaseHelper(this);
            SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
            Cursor pcur = mDb.rawQuery("select * from t_parametri", null);
            if (pcur.moveToFirst() != true) {
                if (pcur != null && !pcur.isClosed()) {
                    pcur.close();
                }
                pcur = mDb.rawQuery("select * from t_parametri", null);
                pcur.moveToFirst();
            }
            meter = pcur.getString(pcur.getColumnIndex("meter"));
            aerotipo = pcur.getString(pcur.getColumnIndex("areo_nfc_bt"));
            noaerotipo = pcur.getString(pcur.getColumnIndex("noareo_bt_btle"));
            pcur.close();
            mDb.close();
            mDbHelper.close();

            if (meter == null) {
                meter = "1";
            }

            if (aerotipo == null) {
                aerotipo = "";
            }

            if (noaerotipo == null) {
                noaerotipo = "";
            }

            // Check for Marshmallow Permission
            if (aerotipo.equals("2") || noaerotipo.equals("1") || meter.equals("10")) {
                // Check the location permission and ask the user for it
                if (!marshMallowPermission.checkLocationPermission()) {
                    Log.d("RicezioneActivity", "checkLocationPermission -> call requestPermissionForLocation");
                    // If the request returns false, the app details settings page opens and no
                    // download starts. If it returns true, the download starts right away.
                    if (!marshMallowPermission.requestPermissionForLocation()) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        localIntent.setData(uri);
                        startActivity(localIntent);
                        return;
                    }
                }

                // Perform the download and COMPLETE the process ALONE
                runDownload();
            } else {
                // Check the MAC address of the paired device
                String mac = preferences.getString("BluetoothAddress", "");
                // Classic paths need the address stored under BluetoothAddress. An empty value
                // starts a discovery, which calls runDownload itself once an address appears.
                if (mac.equals("")) {
                    _discovery();
                } else {
                    runDownload();
                }
            }
        }

    }

    /**
     * Posts the title change to the UI thread so that worker threads and connector callbacks can
     * call it. Any exception, such as a null waitSpinner or a missing title view, is swallowed and
     * the text is left unchanged.
     */
    private void changeState(final String state) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    ((TextView) waitSpinner.findViewById(R.id.title)).setText(state);
                } catch (Exception e) {
                    Log.d("", "");
                }
            }
        });
    }

    /**
     * The address is cleared first so that onPostExecute can tell whether this scan stored a new
     * one.
     */
    private void _discovery() {
        // Clear the preferences for Bluetooth Address
        editor.putString("BluetoothAddress", "");
        editor.commit();

        // Start Meter Discover
        new MeterDiscoverer(this, null)
        {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                // Marks that a discovery has run, so classic retries that run out later show an
                // error instead of starting another discovery.
                discoveryDone = true;
                _showSpinner(getString(R.string.please_wait), getString(R.string.bluetooth_discovery));
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                // With no address and discoveryCount below 2, the count is incremented and the
                // scan repeated; at 2, the spinner is closed and bluetooth_not_found is shown.
                // Example: empty scans at counts 0 and 1 rescan, and the third empty scan stops.
                String mac = preferences.getString("BluetoothAddress", "");
                if (mac.equals("")) {
                    if (discoveryCount == 2) {
                        try {
                            waitSpinner.cancel();
                        } catch (Exception ex) {

                        }

                        showMessage(getString(R.string.bluetooth_not_found));
                    } else {
                        Log.d("DISCOVERY", "Start discovery..." + discoveryCount);
                        discoveryCount++;

                        _discovery();
                    }
                    return;
                } else {
                    // An address was found, so this spinner is cancelled; runDownload then shows a
                    // new one and starts the download.
                    try {
                        waitSpinner.cancel();
                    } catch (Exception ex) {

                    }

                    // Perform the download and COMPLETE the process ALONE
                    runDownload();
                }
            }
        }.execute();
    }

    /**
     * If a spinner is already showing, only its title is set to message; otherwise a new
     * SpotsDialog is built with message as its text.
     */
    public void _showSpinner(String title, String message) {
        try {
            if (waitSpinner != null
                    && waitSpinner.isShowing()) {
                changeState(message);
            } else {
                waitSpinner = new SpotsDialog(this, R.style.Custom);

                waitSpinner.setMessage(message);

                waitSpinner.show();
            }
        } catch (Exception e) {
            Log.e("ERR", e.getMessage());

        }
    }

    /**
     * Chooses feedback by ringer mode. Silent and vibrate modes only vibrate for 500 ms. Normal
     * mode also plays the default notification sound through Utility.playOnAlarmStream when the
     * alarm stream volume is above 0. Any other mode skips both. The success toast is then posted
     * and the wake lock release is scheduled.
     */
    public void playNotifica_e_Vibrazione(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                vibrator.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    Utility.playOnAlarmStream(context, mMediaPlayer, notification);
                }
                vibrator.vibrate(500);

                break;
        }

        showToastOk(getString(R.string.downloading_complete), false);

        release();

    }

    /**
     * Same feedback as playNotifica_e_Vibrazione, but it ends with the pairing_done toast instead
     * of downloading_complete.
     */
    public void playNotifica_e_VibrazionePair(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException,
            IOException {
        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mMediaPlayer = new MediaPlayer();
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                vibrator.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(500);
                break;
            case AudioManager.RINGER_MODE_NORMAL:
                if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                    Utility.playOnAlarmStream(context, mMediaPlayer, notification);
                }
                vibrator.vibrate(500);

                break;

        }

        showToastOk(getString(R.string.pairing_done), false);

        release();

    }

    /**
     * Called at the end of the download paths. The 5000 ms delay keeps the full wake lock, and so
     * the screen, on briefly after the result is shown.
     */
    public void release() {
        // Release the wake lock after a delay, on the main thread
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // The try ignores the exception that release() throws when the lock is no
                    // longer held.
                    wakeLock.release();
                } catch (Exception e) {
                }
            }
        }, 5000);
    }

    /**
     * Error feedback is a single 1500 ms vibration, with no sound or toast; callers show their own
     * error message.
     */
    public void playErrore_e_Vibrazione(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(1500);

        release();

    }

    /**
     * The spinner is shown on the calling thread, normally the UI thread, before the worker thread
     * starts.
     */
    private void runDownload() {

        _showSpinner(getString(R.string.please_wait), getString(R.string.bluetooth_discovery));

        new Thread() {
            public void run() {
                // Gives the worker thread a Looper, so code on it that needs one, such as a
                // Handler created without an explicit looper, can be constructed. The loop itself
                // is never started.
                Looper.prepare();

                changeState(getString(R.string.bluetooth_discovery));

                // The method is chosen in this order. "10" uses download_BLE_ARKRAY. Meters 8, 9,
                // 11 and 13 use downloadBLE when aerotipo is "2", else downloadAeroConnector.
                // Meters 3, 4, 12 and 14 with noaerotipo "0" or "" use downloadNovaConnector, and
                // 6 and 7 likewise use downloadMendor. Otherwise noaerotipo "1" uses downloadBLE,
                // and everything else uses downloadArkrayConnector.
                if (meter.equals("10")) {
                    download_BLE_ARKRAY();
                } else {
                    if (meter.equals("8") || meter.equals("9") || meter.equals("11") || meter.equals("13")) {
                        if (aerotipo.equals("2")) {
                            downloadBLE();
                        } else {
                            downloadAeroConnector();
                        }
                    } else {
                        Log.d("noaerotipo", noaerotipo);

                        if ((meter.equals("3") || (meter.equals("4") || meter.equals("12") || meter.equals("14"))) && (noaerotipo.equals("0") || noaerotipo.equals(""))) {
                            downloadNovaConnector();
                        } else {
                            if ((meter.equals("6") || meter.equals("7")) && (noaerotipo.equals("0") || noaerotipo.equals(""))) {
                                downloadMendor();
                            } else {
                                if (meter.equals("11") && (noaerotipo.equals("0") || noaerotipo == null)) {
                                    downloadAeroConnector();
                                } else {
                                    if (noaerotipo.equals("1")) {
                                        downloadBLE();
                                    } else {
                                        // Example: meter "2" with noaerotipo "0" reaches here and
                                        // passes true; meter "1" passes false.
                                        downloadArkrayConnector(meter.equals("2"));
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Runs on the worker thread. A false connect() ends the run with an error toast and no retry;
     * an IOException instead triggers the retry logic in the catch block.
     */
    private void downloadAeroConnector() {
        wakeLock.acquire();

        Log.d("aero", "dentro aero connnnnnnnnnnnnnnn");
        GlucomenAreo conn = new GlucomenAreo(RicezioneActivity.this);

        conn.delegate = this;
        try {
            if (conn.connect() == true) {
                // The whole reply is kept as text. _saveGlucoseAero parses it, and updateLastSync
                // stores it raw.
                String result = conn.downloadDataAero((char) 0x80);
                Log.d("aero", result);

                changeState(getString(R.string.saveinprogress));

                _saveGlucoseAero(result);

                conn.disconnect();

                // updateLastSync runs before updateCounter. The runnable that updateCounter posts
                // reads received and saved and then resets them.
                updateLastSync(result);
                updateCounter();

                tryDismiss();
                playNotifica_e_Vibrazione(RicezioneActivity.this);
            } else {
                tryDismiss();

                showToastError(getString(R.string.meter_error), false);
                release();
            }

        } catch (IOException ioe) {
            conn.disconnect();
            // each attempt releases the hold it took
            release();

            // Retries call this method again on the same worker thread, each taking the wake lock
            // afresh. When the count is exhausted it is reset to 0. If no discovery has run yet,
            // _discovery tries to find the meter again and restarts runDownload on success.
            if (connectTries < MAX_CONN_TRIES) {
                connectTries++;
                downloadAeroConnector();
            } else {
                connectTries = 0;
                if (discoveryDone) {
                    tryDismiss();

                    showToastError(getString(R.string.meter_error), false);
                } else {
                    _discovery();
                }
            }
        }
    }

    /**
     * Closes the spinner and ignores any failure, for example when waitSpinner is still null.
     */
    private void tryDismiss() {
        try {
            waitSpinner.dismiss();
        } catch (Exception ex) {
        }
    }

    private void download_BLE_ARKRAY() {

        // Devices at API level 17 or lower get a message and no download, since the Android BLE
        // API starts at level 18.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            new AlertDialog.Builder(this).setMessage("Bluetooth low energy not avaiable in your system!").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        } else {
            wakeLock.acquire();

            // downlaodARKRAYBLE returns the whole reply as one string. "PAIR" and "nodevice" are
            // special replies. Otherwise, reading records come before the first "#", separated by
            // "@", and flag records come after it, also separated by "@".
            bleconn = new BLEArkray(this);
            bleconn.delegate = this;

            String Resultble = "[\n";
            String replyBle = bleconn.downlaodARKRAYBLE();
            String[] replyParts = replyBle.split("#");
            int skippedCount = 0;
            // Starts as one empty record, so the loop below does nothing when the reply yields no
            // parts.
            String[] Resultbleok = new String[]{""};
            if (replyParts.length > 0) {
                Resultbleok = replyParts[0].split("@");
            }
            if (!replyBle.equals("PAIR") && !replyBle.equals("nodevice")) {

                for (String alldata : Resultbleok) {

                    // Each record is a hex string read at fixed character positions: 2–6 is the
                    // key linking it to a flag record, 6–10 the year, 10–12 month, 12–14 day,
                    // 14–16 hour, 16–18 minute, 20–24 the glucose word, and 24–26 a byte tested
                    // against 74.
                    if (!alldata.equals("")) {
                        // flagval defaults to 10, which is used when no flag record matches;
                        // "00000000" marks that none was found.
                        int flagval = 10;
                        String flag00 = "00000000";

                        // catturo il flag del valore che matccia quello della glicemia
                        if (replyParts.length > 1) {
                            // The first flag record whose characters 2–6 equal the reading's
                            // characters 2–6 is used.
                            String[] flagRecords = replyParts[1].split("@");
                            // cerco il parametro
                            for (String flags : flagRecords) {
                                if (alldata.substring(2, 6).equals(flags.substring(2, 6))) {
                                    flag00 = flags;
                                    break;
                                }
                            }
                        }

                        try {
                            // An 8-character flag record keeps its flag at characters 6–8, and a
                            // longer one at 8–10. A first byte other than 2 overrides this with
                            // 11. Example: "02000005" gives 5, and "03000005" gives 11. A parse
                            // error leaves flagval at whatever was set before the failing step.
                            if (!flag00.equals("00000000")) {
                                if (flag00.length() == 8) {
                                    flagval = Integer.parseInt(flag00.substring(6, 8), 16);
                                } else {
                                    flagval = Integer.parseInt(flag00.substring(8, 10), 16);
                                }
                                if (Integer.parseInt(flag00.substring(0, 2), 16) != 2) {
                                    flagval = 11;
                                }

                            }
                        } catch (Exception ex) {
                            Log.d("BTLE ", " noflag");
                        }

                        // Records whose byte at characters 24–26 equals 74 (0x4A) are forced to
                        // flag 11. They therefore produce no output line and are only counted in
                        // skippedCount.
                        if (Integer.parseInt(alldata.substring(24, 26), 16) == 74) {
                            flagval = 11;
                        }

                        // The year is a little-endian 16-bit word at characters 6–10, so the two
                        // bytes are swapped before parsing, and 2000 is subtracted to get a
                        // two-digit year. Example: "E307" becomes "07E3" = 2019, so yearres = 19.
                        int fullyear = Integer.parseInt(alldata.substring(8, 10) + alldata.substring(6, 8), 16);
                        int yearres = fullyear - 2000;

                        int monthres = Integer.parseInt(alldata.substring(10, 12), 16);
                        int dayres = Integer.parseInt(alldata.substring(12, 14), 16);

                        int hourres = Integer.parseInt(alldata.substring(14, 16), 16);
                        int minutesres = Integer.parseInt(alldata.substring(16, 18), 16);

                        Calendar mDate = Calendar.getInstance();
                        System.out.println("Current time => " + mDate.getTime());

                        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
                        String formattedDate = df.format(mDate.getTime());

                        // Glucose value: little-endian word at offset 20, last three hex digits
                        String itemglu = alldata.substring(22, 24) + alldata.substring(20, 22);
                        // Example: characters 20–24 "7800" become "0078", and the last three
                        // digits "078" give 120. Dropping the first digit keeps only the low 12
                        // bits of the word.
                        itemglu = itemglu.substring(1, 4);
                        itemglu = Integer.toString(Integer.parseInt(itemglu, 16));

                        // Only flags 1, 2, 5 and 10 produce an output line. Any other flag,
                        // including 11 set above, is dropped and counted in skippedCount.
                        if (flagval == 1 || flagval == 2 || flagval == 5 || flagval == 10) {

                            // Each kept reading adds one line of the form "Glu, value,
                            // mg/dL,code,YYMMDD,HHMM". Values below 20 become LO and values above
                            // 600 become HI. The code is 07 for flag 5, 03 for 1, 04 for 2 and 00
                            // for 10.
                            Resultble = Resultble + "Glu, ";

                            if (Integer.parseInt(itemglu) < 20) {
                                itemglu = "LO";
                                Resultble = Resultble + itemglu + ", ";

                            } else {

                                if (Integer.parseInt(itemglu) > 600) {
                                    itemglu = "HI";
                                    Resultble = Resultble + itemglu + ", ";

                                } else {
                                    Resultble = Resultble + itemglu + ", ";
                                }

                            }

                            Resultble = Resultble + "mg/dL,";

                            if (flagval == 5) {
                                Resultble = Resultble + "07,";
                            } else {
                                if (flagval == 1) {
                                    Resultble = Resultble + "03,";
                                } else {
                                    if (flagval == 2) {
                                        Resultble = Resultble + "04,";
                                    } else {
                                        if (flagval == 10) {
                                            Resultble = Resultble + "00,";
                                        } else {

                                            Resultble = Resultble + "00,";
                                        }

                                    }
                                }
                            }
                            Resultble = Resultble + Integer.toString(yearres);
                            // Month, day, hour and minute are padded to two digits; the year is
                            // written as computed.
                            if (monthres < 10) {
                                Resultble = Resultble + "0" + Integer.toString(monthres);
                            } else {

                                Resultble = Resultble + Integer.toString(monthres);
                            }

                            if (dayres < 10) {
                                Resultble = Resultble + "0" + Integer.toString(dayres);
                            } else {

                                Resultble = Resultble + Integer.toString(dayres);
                            }

                            Resultble = Resultble + ",";

                            if (hourres < 10) {
                                Resultble = Resultble + "0" + Integer.toString(hourres);
                            } else {

                                Resultble = Resultble + Integer.toString(hourres);
                            }

                            if (minutesres < 10) {
                                Resultble = Resultble + "0" + Integer.toString(minutesres);
                            } else {

                                Resultble = Resultble + Integer.toString(minutesres);
                            }
                            Resultble = Resultble + "\n";
                        } else {
                            skippedCount++;
                        }
                    }
                }
                // The closing bracket is added only for replies other than PAIR and nodevice. This
                // text is what _saveGlucose and updateLastSync receive.
                Resultble = Resultble + "]";

            }

            // A pairing reply saves nothing; it only signals that pairing is done and schedules
            // the wake lock release.
            if (replyBle.equals("PAIR")) {
                tryDismiss();

                try {
                    playNotifica_e_VibrazionePair(RicezioneActivity.this);

                } catch (Exception ie) {
                }
            } else {
                // No meter, or an empty reply, gives an error vibration, and the delayed flag
                // shows the error toast twice.
                if (replyBle.equals("nodevice") || replyBle.equals("")) {

                    tryDismiss();

                    try {
                        playErrore_e_Vibrazione(RicezioneActivity.this);
                    } catch (Exception ie) {
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            showToastError(getString(R.string.meter_error), true);

                        }
                    });
                } else {
                    changeState(getString(R.string.saveinprogress));

                    _saveGlucose(Resultble);
                    updateLastSync(Resultble);
                    // _saveGlucose sets received to the parser's total, so the dropped records are
                    // added afterwards to count them as received as well.
                    received += skippedCount;


                    updateCounter();
                    tryDismiss();
                    try {
                        playNotifica_e_Vibrazione(RicezioneActivity.this);
                    } catch (Exception ie) {
                    }
                }

            }

        }

    }

    /**
     * Builds a toast from the toast_ok layout on the UI thread. With delayed true, the same toast
     * is shown again 900 ms later; the repeat passes false, so at most two appear.
     */
    public void showToastOk(final String message, final boolean delayed) {
        runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_ok, (ViewGroup) findViewById(R.id.relativeLayoutToast));

                TextView txtMessage = (TextView) layout.findViewById(R.id.testotoastok);
                txtMessage.setText(message);

                Toast mensaje = new Toast(RicezioneActivity.this);
                mensaje.setDuration(Toast.LENGTH_LONG);
                mensaje.setView(layout);
                mensaje.show();

                if (delayed) {
                    // Ripeto il messaggio
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showToastOk(message, false);
                        }
                    }, 900);
                }
            }
        });
    }

    /**
     * Works like showToastOk but uses the toast_err layout; with delayed true the message also
     * appears twice.
     */
    public void showToastError(final String message, final boolean delayed) {
        runOnUiThread(new Runnable() {
            public void run() {

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.toast_err, (ViewGroup) findViewById(R.id.relativeLayoutToastErr));

                TextView txtMessage = (TextView) layout.findViewById(R.id.testotoasterr);
                txtMessage.setText(message);

                Toast mensaje = new Toast(RicezioneActivity.this);
                mensaje.setDuration(Toast.LENGTH_LONG);
                mensaje.setView(layout);
                mensaje.show();

                if (delayed) {
                    // Ripeto il messaggio
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            showToastError(message, false);
                        }
                    }, 900);
                }
            }
        });
    }

    /**
     * BLE download through BLEApexbioconnector. Unlike the classic methods, it never retries: any
     * exception ends the run with one error toast and a scheduled release.
     */
    private void downloadBLE()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            new AlertDialog.Builder(this).setMessage("Bluetooth low energy not avaiable in your system!").setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();
        } else {
            wakeLock.acquire();

            // isKetone marks meters 3, 4, 12 and 14, whose reply also carries ketone results; isMX
            // marks meter 2. Both are handed to the connector.
            boolean isKetone = meter.equals("3") || meter.equals("4") || meter.equals("12") || meter.equals("14");

            boolean isMX = (meter.equals("2"));
            BLEApexbioconnector SDG10;
            SDG10 = new BLEApexbioconnector(this, isKetone, isMX);

            SDG10.delegate = this;
            String result = "";
            String resultc = "";
            if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                Toast.makeText(this, "Bluetooth Low Energy not supported", Toast.LENGTH_SHORT).show();
            } else {
                try {
                    if (meter.equals("3") || meter.equals("4") || meter.equals("12") || meter.equals("14")) {

                        String resultbc = SDG10.downlaodApexbioBLE();

                        if (resultbc.equals("nodevice") || resultbc.equals("")) {

                            tryDismiss();
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToastError(getString(R.string.meter_error), true);
                                }
                            });
                            release();
                            return;
                        } else {
                            // For these meters the reply is "glucose#ketone". The glucose part is
                            // saved and recorded as the last sync, and the ketone part goes to
                            // _saveKetone. A reply without "#" throws here and ends in the catch
                            // block below.
                            String[] resultbce = resultbc.split("#");
                            result = resultbce[0];
                            resultc = resultbce[1];
                        }

                    } else {
                        result = SDG10.downlaodApexbioBLE();
                        if (result.equals("nodevice") || result.equals("")) {
                            tryDismiss();

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showToastError(getString(R.string.meter_error), true);
                                }
                            });
                            release();
                            return;
                        }
                    }

                    changeState(getString(R.string.saveinprogress));

                    // Aero meters use the aero parser so that their marker columns are filled.
                    // Ketone meters save glucose before ketone, because _saveGlucose assigns
                    // received and _saveKetone adds to it.
                    if (meter.equals("8") || meter.equals("9") || meter.equals("11") || meter.equals("13")) {
                        _saveGlucoseAero(result);
                    } else {
                        if (meter.equals("3") || meter.equals("4") || meter.equals("12") || meter.equals("14")) {
                            _saveGlucose(result);
                            _saveKetone(resultc);
                        } else {
                            _saveGlucose(result);
                        }
                    }

                    updateLastSync(result);
                    updateCounter();

                    tryDismiss();

                    playNotifica_e_Vibrazione(RicezioneActivity.this);
                } catch (Exception IO) {
                    tryDismiss();

                    // Errors here show one toast, without the delayed repeat used for the
                    // no-device replies.
                    showToastError(getString(R.string.meter_error), false);
                    release();
                }
            }

        }
    }

    /**
     * Classic download for meters 3, 4, 12 and 14: glucose first, then ketone, both through one
     * connection.
     */
    private void downloadNovaConnector() {
        wakeLock.acquire();

        MenariniConnector conn = new MenariniConnector(this);
        conn.delegate = this;
        try {
            if (conn.connect() == true) {
                String resultc = "";
                String result = conn.downloadData((char) 0x80, 0);
                Log.d("AERO", result);
                // The ketone request receives the glucose total parsed from the first reply as its
                // second argument, so the two downloads must run in this order.
                resultc = conn.downloadData((char) 0xA8, ResultsParser.getCountTot(result));

                changeState(getString(R.string.saveinprogress));

                _saveGlucose(result);
                _saveKetone(resultc);
                conn.disconnect();

                // Both raw replies are stored together, separated by the platform line separator.
                updateLastSync(result + System.getProperty("line.separator") + resultc);
                updateCounter();

                tryDismiss();
                playNotifica_e_Vibrazione(RicezioneActivity.this);

            } else {
                tryDismiss();

                showToastError(getString(R.string.meter_error), false);
                release();
            }

        } catch (IOException ioe) {
            conn.disconnect();
            // each attempt releases the hold it took
            release();

            // Same retry rule as downloadAeroConnector: up to five attempts, then an error toast
            // or a fresh discovery.
            if (connectTries < MAX_CONN_TRIES) {
                connectTries++;
                downloadNovaConnector();
            } else {
                connectTries = 0;
                if (discoveryDone) {
                    tryDismiss();

                    showToastError(getString(R.string.meter_error), false);
                } else {
                    _discovery();
                }
            }
        }
    }

    /**
     * Classic download for meters 6 and 7. It fetches glucose only and uses the same retry rule as
     * the other classic methods.
     */
    private void downloadMendor() {
        wakeLock.acquire();

        MendorConnector conn = new MendorConnector(this);
        conn.delegate = this;
        try {
            if (conn.connect() == true) {
                String result = conn.downloadData();
                changeState(getString(R.string.saveinprogress));

                _saveGlucose(result);
                conn.disconnect();

                updateLastSync(result + System.getProperty("line.separator"));
                updateCounter();

                tryDismiss();
                playNotifica_e_Vibrazione(RicezioneActivity.this);
            } else {
                tryDismiss();

                showToastError(getString(R.string.meter_error), false);
                release();
            }

        } catch (IOException ioe) {
            conn.disconnect();
            // each attempt releases the hold it took
            release();

            if (connectTries < MAX_CONN_TRIES) {
                connectTries++;
                downloadMendor();
            } else {
                connectTries = 0;
                if (discoveryDone) {
                    tryDismiss();

                    showToastError(getString(R.string.meter_error), false);
                } else {
                    _discovery();
                }
            }
        }
    }

    /**
     * Fallback classic download. isMX is true only for meter "2" and is sent to the connector with
     * the request.
     */
    private void downloadArkrayConnector(boolean isMX) {
        wakeLock.acquire();

        ArkrayConnector conn = new ArkrayConnector(this);
        conn.delegate = this;
        try {
            if (conn.connect()) {
                String result = conn.downloadData((char) 0xa2, isMX);
                changeState(getString(R.string.saveinprogress));

                _saveGlucose(result);
                System.out.println(result);
                conn.disconnect();

                updateLastSync(result + System.getProperty("line.separator"));
                updateCounter();

                tryDismiss();
                playNotifica_e_Vibrazione(RicezioneActivity.this);
            } else {
                tryDismiss();

                showToastError(getString(R.string.meter_error), false);
                release();
            }

        } catch (IOException ioe) {
            conn.disconnect();
            // each attempt releases the hold it took
            release();

            if (connectTries < MAX_CONN_TRIES) {
                connectTries++;
                downloadArkrayConnector(isMX);
            } else {
                connectTries = 0;
                if (discoveryDone) {
                    tryDismiss();

                    showToastError(getString(R.string.meter_error), false);
                } else {
                    _discovery();
                }
            }
        }
    }

    /**
     * Parses a glucose reply and inserts each reading not yet stored. received is set to the
     * parser's total rather than incremented, so this must run before _saveKetone in a run; saved
     * rises once per insert. An exception stops the loop but keeps rows already inserted, and
     * finally closes the database.
     */
    public void _saveGlucose(String result) {
        LinkedList<Result> results = ResultsParser.parse(result);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mcur = null;
        received = ResultsParser.getCountTot(result);
        try {
            for (Result r : results) {

                // Meter flags map to attivita text: POST_MEAL to Post, PRE_MEAL to Pre, EXERCISE
                // to A, MARK to Mark and BED to Bed. Any other flag, or null, gives "".
                String flag = "";
                if (r.flag != null) {

                    if (r.flag.equals("POST_MEAL"))
                        flag = "Post";
                    else if (r.flag.equals("PRE_MEAL"))
                        flag = "Pre";
                    else if (r.flag.equals("EXERCISE"))
                        flag = "A";
                    else if (r.flag.equals("MARK"))
                        flag = "Mark";
                    else if (r.flag.equals("BED"))
                        flag = "Bed";
                }

                // LO and HI are stored as the sentinels -1 and 999; other values are converted to
                // the unit held in umGlicemia.
                String val;
                if (r.value.equals("LO"))
                    val = "-1";
                else if (r.value.equals("HI"))
                    val = "999";
                else
                    val = r.getValueUm(umGlicemia, false);

                long data = 0;
                long ora = 0;
                long shealth = 0;
                // data pins the day to noon and ora keeps only the time of day. Together with the
                // result, this pair forms the duplicate key checked below.
                data = sdf_db.parse(r.date + "  12:00:00.000").getTime();
                ora = sdf_h.parse(r.time).getTime();
                shealth = sdf_Shealth.parse(r.date + " " + r.time).getTime();

                // A decimal comma is turned into a dot, so the stored text and the duplicate check
                // use the same form; for example, "6,7" becomes "6.7".
                val = val.replace(",", ".");

                // A reading is skipped when a Glu row already has the same day, time of day and
                // result text. Downloading the same meter twice therefore inserts nothing the
                // second time.
                mcur = mDb.rawQuery(" select * from t_risultati where analisi='Glu'" + " and data = " + data + " and ora = " + ora + " and risultato = ? order by data",
                        new String[]{val});

                if (!mcur.moveToNext()) {

                    TabMenuActivity parent = (TabMenuActivity) getParent();

                    // insert ONLY the glicemia to HEALTH
                    if (!val.equals("-1") && !val.equals("999")) {
                        // Only numeric readings go to Smana, and only when shealth is "S". Values
                        // in mg/dL are divided by 18, the usual glucose factor to mmol/L; for
                        // example, 126 becomes 7.0.
                        if (shealthfromdb != null && shealthfromdb.equals("S")) {
                            if (umGlicemia.equals("mg/dL")) {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val) / 18, "", flag);
                            } else {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val), "", flag);
                            }
                        }
                    }

                    // ora is formatted back to HH:mm and compared with the period bounds loaded in
                    // onResume.
                    String periodo = Utility.getPeriod(sdf_h.format(Long.valueOf(ora)), digiuno, mattino, primo_p, tardo_p, sera, notte);
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("ora", ora);

                    values.put("periodo", periodo);
                    values.put("attivita", flag);
                    // fl_invio is set to W unless automatic web sending is "N" or unset.
                    if (autoweb != null && !autoweb.equals("N")) {
                        values.put("fl_invio", "W");
                    }

                    // Readings from non-aero meters mark all four aero columns as "noaero".
                    values.put("aeroC", "noaero");
                    values.put("aeroF", "noaero");
                    values.put("aeroFB", "noaero");
                    values.put("aeroEX", "noaero");

                    values.put("risultato", val);
                    values.put("analisi", "Glu");
                    values.put("origine", "S");
                    getContentResolver().insert(TorroviaProvider.CONTENT_URI, values);

                    saved++;

                }
                mcur.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Only the database and helper are closed here; each cursor is closed inside the loop
            // after its check.
            mDb.close();
            mDbHelper.close();
        }
    }

    /**
     * Aero variant of _saveGlucose. received rises per parsed record instead of being assigned,
     * the aero marker fields fill the aeroC, aeroF, aeroFB and aeroEX columns, and attivita stays
     * empty.
     */
    public void _saveGlucoseAero(String result) {
        LinkedList<ResultAero> results = ResultParserAero.parseAero(result);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mcur;
        try {
            for (ResultAero r : results) {
                received++;
                String val;
                String AeroC = "";
                String AeroF = "";
                String AeroFB = "";
                String AeroEX = "";

                // A marker counts as present only when its field has more than one character.
                if (r.Check != null && r.Check.length() > 1) {
                    AeroC = "AeroC";
                }
                if (r.Fish != null && r.Fish.length() > 1) {
                    AeroF = "AeroF";
                }
                if (r.FishBone != null && r.FishBone.length() > 1) {
                    AeroFB = "AeroFB";
                }
                if (r.Exercise != null && r.Exercise.length() > 1) {
                    AeroEX = "AeroEx";
                }

                if (r.value.equals("LO"))
                    val = "-1";
                else if (r.value.equals("HI"))
                    val = "999";
                else
                    val = r.getValueUm(umGlicemia, false);


                long data = 0;
                long ora = 0;
                long shealth = 0;
                data = sdf_db.parse(r.date + "  12:00:00.000").getTime();
                ora = sdf_h.parse(r.time).getTime();
                shealth = sdf_Shealth.parse(r.date + " " + r.time).getTime();

                val = val.replace(",", ".");

                // Same duplicate key as _saveGlucose: day, time of day and result text for Glu
                // rows.
                mcur = mDb.rawQuery(" select * from t_risultati where analisi='Glu'" + " and data = " + data + " and ora = " + ora + " and risultato = ? order by data",
                        new String[]{val});

                if (!mcur.moveToNext()) {

                    TabMenuActivity parent = (TabMenuActivity) getParent();

                    // Smana gets Pre for a Fish marker and Post for FishBone. When both are set,
                    // Post wins because it is assigned last.
                    String positionins = "";
                    if (AeroF.length() > 0) {
                        positionins = "Pre";
                    }

                    if (AeroFB.length() > 0) {
                        positionins = "Post";
                    }
                    if (!val.equals("-1") && !val.equals("999")) {
                        if (shealthfromdb != null && shealthfromdb.equals("S")) {
                            if (umGlicemia.equals("mg/dL")) {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val) / 18, "", positionins);
                            } else {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val), "", positionins);
                            }
                        }
                    }

                    String periodo = Utility.getPeriod(sdf_h.format(Long.valueOf(ora)), digiuno, mattino, primo_p, tardo_p, sera, notte);
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("ora", ora);

                    // As in _saveGlucose, fl_invio becomes W unless automatic web sending is "N"
                    // or unset.
                    if (autoweb != null && !autoweb.equals("N")) {
                        values.put("fl_invio", "W");
                    }
                    values.put("periodo", periodo);
                    values.put("attivita", "");
                    values.put("aeroC", AeroC);
                    values.put("aeroF", AeroF);
                    values.put("aeroFB", AeroFB);
                    values.put("aeroEX", AeroEX);

                    values.put("risultato", val);
                    values.put("analisi", "Glu");
                    values.put("origine", "S");
                    getContentResolver().insert(TorroviaProvider.CONTENT_URI, values);
                    saved++;

                }
                mcur.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.close();
            mDbHelper.close();
        }
    }

    /**
     * Same steps as _saveGlucoseAero, but it returns true when at least one new reading was
     * inserted. It returns false when all were duplicates, none were parsed, or an exception came
     * before the first insert.
     */
    public boolean _boolsaveGlucoseAero(String result) {
        boolean st = false;

        LinkedList<ResultAero> results = ResultParserAero.parseAero(result);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mcur;
        try {
            for (ResultAero r : results) {
                received++;
                String val;
                String AeroC = "";
                String AeroF = "";
                String AeroFB = "";
                String AeroEX = "";

                if (r.Check != null && r.Check.length() > 1) {
                    AeroC = "AeroC";
                }
                if (r.Fish != null && r.Fish.length() > 1) {
                    AeroF = "AeroF";
                }
                if (r.FishBone != null && r.FishBone.length() > 1) {
                    AeroFB = "AeroFB";
                }
                if (r.Exercise != null && r.Exercise.length() > 1) {
                    AeroEX = "AeroEx";
                }

                if (r.value.equals("LO"))
                    val = "-1";
                else if (r.value.equals("HI"))
                    val = "999";
                else
                    val = r.getValueUm(umGlicemia, false);


                long data = 0;
                long ora = 0;
                long shealth = 0;
                data = sdf_db.parse(r.date + "  12:00:00.000").getTime();
                ora = sdf_h.parse(r.time).getTime();
                shealth = sdf_Shealth.parse(r.date + " " + r.time).getTime();

                val = val.replace(",", ".");

                mcur = mDb.rawQuery(" select * from t_risultati where analisi='Glu'" + " and data = " + data + " and ora = " + ora + " and risultato = ? order by data",
                        new String[]{val});

                if (!mcur.moveToNext()) {

                    TabMenuActivity parent = (TabMenuActivity) getParent();

                    String positionins = "";
                    if (AeroF.length() > 0) {
                        positionins = "Pre";
                    }

                    if (AeroFB.length() > 0) {
                        positionins = "Post";
                    }

                    if (!val.equals("-1") && !val.equals("999")) {
                        if (shealthfromdb != null && shealthfromdb.equals("S")) {

                            if (umGlicemia.equals("mg/dL")) {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val) / 18, "", positionins);
                            } else {
                                TabMenuActivity.Smana.inserisci_glicemia(shealth, Float.parseFloat(val), "", positionins);
                            }
                        }
                    }

                    String periodo = Utility.getPeriod(sdf_h.format(Long.valueOf(ora)), digiuno, mattino, primo_p, tardo_p, sera, notte);
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("ora", ora);
                    if (autoweb != null && !autoweb.equals("N")) {
                        values.put("fl_invio", "W");
                    }
                    values.put("periodo", periodo);
                    values.put("attivita", "");
                    values.put("aeroC", AeroC);
                    values.put("aeroF", AeroF);
                    values.put("aeroFB", AeroFB);
                    values.put("aeroEX", AeroEX);

                    values.put("risultato", val);
                    values.put("analisi", "Glu");
                    values.put("origine", "S");
                    getContentResolver().insert(TorroviaProvider.CONTENT_URI, values);
                    saved++;

                    st = true;
                }
                mcur.close();
            }


        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.close();
            mDbHelper.close();
        }

        return st;
    }

    /**
     * Ketone counterpart of the method above: it returns true only when at least one Ket row was
     * inserted.
     */
    public boolean _boolsavesaveKetone(String result) {
        boolean st = false;

        LinkedList<Result> results = ResultsParser.parse(result);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mcur;
        try {
            for (Result r : results) {
                received++;
                String val;
                if (r.value.equals("LO"))
                    val = "-1";
                else if (r.value.equals("HI"))
                    val = "999";
                else
                    val = r.value;
                long data = 0;
                long ora = 0;

                data = sdf_db.parse(r.date + "  12:00:00.000").getTime();

                ora = sdf_h.parse(r.time).getTime();

                // Duplicates are checked against Ket rows only, so a glucose and a ketone reading
                // with equal values at the same time are both kept.
                mcur = mDb.rawQuery(" select * from t_risultati where analisi='Ket'" + " and data = " + data + " and ora = " + ora + " and risultato = ? order by data",
                        new String[]{val});
                if (!mcur.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("ora", ora);
                    values.put("risultato", val);
                    values.put("analisi", "Ket");
                    values.put("origine", "S");
                    getContentResolver().insert(TorroviaProvider.CONTENT_URI, values);
                    saved++;
                    st = true;

                }
                mcur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.close();
            mDbHelper.close();
        }
        return st;
    }

    /**
     * Stores ketone readings as analisi Ket. Values are kept as the meter gives them, with no unit
     * conversion, comma replacement, period, Smana export or fl_invio. received rises per record,
     * adding to the total that _saveGlucose set.
     */
    private void _saveKetone(String result) {
        LinkedList<Result> results = ResultsParser.parse(result);
        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor mcur = null;
        try {
            for (Result r : results) {
                received++;
                String val;
                if (r.value.equals("LO"))
                    val = "-1";
                else if (r.value.equals("HI"))
                    val = "999";
                else
                    val = r.value;
                long data = 0;
                long ora = 0;

                data = sdf_db.parse(r.date + "  12:00:00.000").getTime();

                ora = sdf_h.parse(r.time).getTime();

                // Unlike glucose, a value with a decimal comma is compared and stored as it is.
                mcur = mDb.rawQuery(" select * from t_risultati where analisi='Ket'" + " and data = " + data + " and ora = " + ora + " and risultato = ?"
                        + " order by data", new String[]{val});
                if (!mcur.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("data", data);
                    values.put("ora", ora);

                    values.put("risultato", val);
                    values.put("analisi", "Ket");
                    values.put("origine", "S");
                    getContentResolver().insert(TorroviaProvider.CONTENT_URI, values);
                    saved++;

                }
                mcur.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            mDb.close();
            mDbHelper.close();

        }
    }

    /**
     * Plain system toast, posted to the UI thread so it can be called from any thread.
     */
    private void showMessage(final String message) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(RicezioneActivity.this, message, Toast.LENGTH_LONG).show();

            }
        });
    }

    /**
     * The timestamp comes from the device clock at sync time, not from the reading times.
     */
    public void updateLastSync(String data) {
        SimpleDateFormat s = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date date = new Date();
        String currentDate = s.format(date);

        // The sync time and the raw meter text are both kept in the "Torrovia" preferences. editor
        // is created in onResume, which must run first.
        editor.putString("LastSyncDate", currentDate);
        editor.commit();
        // The label is refreshed from preferences after the commit, on the UI thread, because this
        // method normally runs on the download thread.
        runOnUiThread(new Runnable() {
            public void run() {
                txtLastSync.setText(preferences.getString("LastSyncDate", "-"));
            }
        });

        // The raw meter text is stored under LastSyncData and replaces the previous one.
        editor.putString("LastSyncData", data);
        editor.commit();
    }

    /**
     * The runnable reads both counters and then zeroes them, so the numbers shown belong to the
     * run just finished.
     */
    public void updateCounter() {
        runOnUiThread(new Runnable() {
            public void run() {
                txtReceived.setText(getString(R.string.results_received) + received);
                txtSaved.setText(getString(R.string.results_saved) + saved);

                // Init counters
                received = 0;
                saved = 0;
            }
        });
    }

    /**
     * Opens the UpdateBle screen with no extras.
     */
    public void updateble(View view) {
        Intent it = new Intent(this, UpdateBle.class);
        startActivity(it);
    }

    /**
     * MAX(_id) on an empty table yields NULL, which getInt reads as 0.
     */
    public int getHighestID() {

        DatabaseHelper mDbHelper = new DatabaseHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
        Cursor cursor = mDb.rawQuery("SELECT MAX(_id) FROM t_risultati", null);

        cursor.moveToFirst();

        int IDValue = cursor.getInt(0);

        cursor.close();
        mDbHelper.close();
        mDb.close();

        return (IDValue);
    }

    /**
     * Classic and BLE connect callbacks show the same meter_connected text in the spinner.
     */
    @Override
    public void MeterConnected() {
        changeState(getString(R.string.meter_connected));
    }

    @Override
    public void MeterDownloadComplete() {
        changeState(getString(R.string.downloading_complete));
    }

    @Override
    public void MeterDownload() {
        changeState(getString(R.string.start_dowload));
    }

    /**
     * Progress is appended to the text; for example, 12 shows as download_in_progress followed by
     * " 12".
     */
    @Override
    public void MeterDownloaded(int progress) {
        changeState(getString(R.string.download_in_progress) + " " + Integer.toString(progress));
    }

    @Override
    public void MeterFind() {
        changeState(getString(R.string.meterfindSM));
    }

    @Override
    public void MeterFindApex() {
        changeState(getString(R.string.meterfindApex));
    }

    @Override
    public void waitfordongle() {
        changeState(getString(R.string.waitdongle));
    }

    /**
     * Log messages from the BLE connector are not shown or stored.
     */
    @Override
    public void MeterLogble(String msg) {
    }

    @Override
    public void MeterConnectedble() {
        changeState(getString(R.string.meter_connected));
    }

    /**
     * Shown while the BLE pairing flow ends; download_BLE_ARKRAY then gives the pairing feedback.
     */
    @Override
    public void MeterPairComplete() {
        changeState(getString(R.string.pairing_done));
    }

    @Override
    public void MeterDownloadCompleteble() {
        changeState(getString(R.string.downloading_complete));
    }

    @Override
    public void MeterDownloadedble(int i) {
        changeState(getString(R.string.download_in_progress) + " " + Integer.toString(i));
    }

    @Override
    public void MeterSearchBle() {
        changeState(getString(R.string.searchSM));
    }

    @Override
    public void MeterPairInProgress() {
        changeState(getString(R.string.pairing));
    }

    @Override
    public void MeterSearchBleApex() {
        changeState(getString(R.string.searchDongle));
    }

    /**
     * This callback shows nothing, so the title keeps its previous text.
     */
    @Override
    public void MeterDownloadBle() {
    }

}
