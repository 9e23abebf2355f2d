/*
 * Shared helpers for the BLE and NFC tests. Some prepare the simulated phone before the app
 * starts, and some act on screens as a user or the system would. The rest read back the toasts,
 * dialogs, text views and database rows the app leaves. Database reads open the app's own tables
 * through DatabaseHelper, so they see what the app stored.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.nfc.NfcAdapter;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.test.platform.app.InstrumentationRegistry;

import it.torrovia.lite.db.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helper for the BLE and NFC downloads: the host's radios, the settings a user picks, what the screens show. */
final class BleNfc {

    private BleNfc() {
    }

    /**
     * The phone, before the app starts: Bluetooth on, LE and NFC present and on, location granted as the user does when
     * asked, and a notification sound to play.
     */
    static void host() {
        Application app = RuntimeEnvironment.getApplication();
        // The notification sound gets a 500 ms length and no preparation delay, so the player can
        // prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** The phone's notification sound set to none: the player cannot open it. */
    static void noSound() {
        ShadowMediaPlayer.addException(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new IOException("no notification sound"));
    }

    /** Picks the meter in the settings tab: the chooser the first time, the meter spinner after. */
    static ParamsActivity meter(TabMenuActivity tabs, int meter) {
        ParamsActivity params = App.tab(tabs, 3);
        // A visible btnnometer means no meter has been chosen yet. After that, the same number is
        // used as a position in the txtMeter spinner.
        if (params.findViewById(R.id.btnnometer).getVisibility() != View.VISIBLE) {
            App.select(params, R.id.txtMeter, meter);
            return params;
        }
        params.findViewById(R.id.btnnometer).performClick();
        App.idle();
        // The chooser is built from the intent the settings screen started for a result. The view
        // tagged with the meter number is clicked, and the chooser's result intent is handed back
        // as RESULT_OK.
        ShadowActivity.IntentForResult asked = shadowOf(params).getNextStartedActivityForResult();
        MeterChooseActivity chooser = Robolectric.buildActivity(MeterChooseActivity.class, asked.intent).setup().get();
        chooser.getWindow().getDecorView().findViewWithTag(String.valueOf(meter)).performClick();
        shadowOf(params).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        App.idle();
        return params;
    }

    /** The system's foreground dispatch of a discovered tag to the tab screen. */
    static void touch(TabMenuActivity tabs, Intent tag) {
        // This calls onNewIntent on the tab screen directly, as the system would for a tag found
        // while that screen is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(tabs, tag);
    }

    /** Waits for the next toast and gives it as "ok: text", "error: text" or the plain text. */
    static String nextToast(int seconds) throws InterruptedException {
        // The toasts already shown are counted first. With 2 shown, the wait ends when there are
        // 3, and the third one is read.
        int shown = toasts().size();
        App.await(() -> toasts().size() > shown, seconds);
        return toast(toasts().get(shown));
    }

    static List<Toast> toasts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    }

    static List<String> toastTexts() {
        List<String> texts = new ArrayList<>();
        for (Toast toast : toasts()) {
            texts.add(toast(toast));
        }
        return texts;
    }

    static String toast(Toast toast) {
        View view = toast.getView();
        // A toast without a custom view is reported by its shadow's string. A custom toast counts
        // as ok when it has testotoastok; otherwise its testotoasterr text is read.
        if (view == null) {
            return shadowOf(toast).toString();
        }
        TextView ok = view.findViewById(R.id.testotoastok);
        return ok != null ? "ok: " + ok.getText() : "error: " + ((TextView) view.findViewById(R.id.testotoasterr)).getText();
    }

    /** The plain alert dialog showing (not the wait spinner nor the settings' date picker), or null. */
    static AlertDialog prompt() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The exact class test leaves out subclasses such as DatePickerDialog, and a dialog that
        // is no longer showing also gives null.
        return dialog == null || dialog.getClass() != AlertDialog.class || !dialog.isShowing() ? null : dialog;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Calendar at(int year, int month, int day, int hour, int minute) {
        Calendar time = Calendar.getInstance();
        // clear zeroes the seconds and milliseconds. The month argument is 1-based, so month 3 is
        // set as Calendar month 2, March.
        time.clear();
        time.set(year, month - 1, day, hour, minute);
        return time;
    }

    /** The rows of t_risultati as "day time | time | period | activity | value | analisi | origine | aero markers". */
    static List<String> rows() {
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        List<String> rows = new ArrayList<>();
        // Rows come in _id order. data and ora are read as millisecond times and formatted; the
        // other nine columns are read as text, and a NULL shows as null.
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery("select data, ora, periodo, attivita, risultato, analisi, origine,"
                     + " aeroC, aeroF, aeroFB, aeroEX from t_risultati order by _id", null)) {
            while (c.moveToNext()) {
                StringBuilder row = new StringBuilder(day.format(c.getLong(0)) + " | " + time.format(c.getLong(1)));
                for (int i = 2; i < 11; i++) {
                    row.append(" | ").append(c.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A row of t_glucometri as "last_dw_index/last_dw_index_ket", or null. */
    static String indexes(String serial) {
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery("select last_dw_index, last_dw_index_ket from t_glucometri where serial = ?",
                     new String[]{serial})) {
            // Gives, for example, 3/1 for the two indexes, or null when no meter with that serial
            // is stored.
            return c.moveToNext() ? c.getInt(0) + "/" + c.getInt(1) : null;
        }
    }

    static String barcodes() {
        // Returns barcode_areo from the first t_parametri row, or null when the table is empty.
        try (SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
             Cursor c = db.rawQuery("select barcode_areo from t_parametri", null)) {
            return c.moveToNext() ? c.getString(0) : null;
        }
    }
}
