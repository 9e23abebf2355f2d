/*
 * Tests meter downloads over classic Bluetooth, with BluetoothAir's shadows replacing the
 * framework's adapter and device. Each test puts a SerialDongle that wraps a simulated meter in
 * range, runs the first run and the settings, and optionally chooses a meter. It then presses
 * receive and reads back the ending toast, the stored rows and the receive tab's counters. A
 * second download checks that only new records are stored. BluetoothAir is cleared after each test
 * so devices do not carry over, and a notification sound is registered before each test so the end
 * of a download can play it.
 */
package it.torrovia.lite;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.torrovia.lite.db.DatabaseHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import meters.AeroMeter;
import meters.ArkrayMeter;
import meters.BluetoothAir;
import meters.MenariniMeter;
import meters.MendorMeter;
import meters.SerialDongle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Meter download over classic Bluetooth, through the serial dongle, from the receive tab. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BluetoothAir.Adapter.class, BluetoothAir.Device.class})
public class BluetoothDownloadTest {

    // In the expected rows, 08:30 falls in the mattino period and DINNER's 20:05 falls in sera.
    private static final LocalDateTime BREAKFAST = LocalDateTime.of(2024, 3, 15, 8, 30);
    private static final LocalDateTime DINNER = LocalDateTime.of(2024, 3, 16, 20, 5);
    private static final String OK = "ok: Scaricamento completato";
    private static final String ERROR = "error: Errore di comunicazione con il glucometro";
    // Matches the start of screen(): a last-sync time followed by the received counter's label.
    private static final String SYNCED = "\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d \\| Risultati ";

    /** The phone's notification sound, played when a download ends. */
    @Before
    public void sounds() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo());
    }

    @After
    public void outOfRange() {
        BluetoothAir.clear();
    }

    /** Meter 2 (MX): discovery finds the dongle, the readings come in; a second download adds only what is new. */
    @Test
    public void arkrayMx() {
        // Both MX flags are set on the first record, and the expected row shows Post. The second
        // record, with no flags, has an empty activity.
        ArkrayMeter meter = new ArkrayMeter()
                .add(BREAKFAST, 110, 0, ArkrayMeter.MX_AFTER_MEAL | ArkrayMeter.MX_BEFORE_MEAL)
                .add(DINNER, 263, 0, 0);
        dongle(meter);
        TabMenuActivity tabs = App.withSettings(1);
        chooseMeter(tabs, 2);

        assertEquals(OK, receive(tabs));
        // The address found by discovery is kept in the Torrovia preferences under
        // BluetoothAddress.
        assertEquals("00:11:22:33:44:55", RuntimeEnvironment.getApplication()
                .getSharedPreferences("Torrovia", Context.MODE_PRIVATE).getString("BluetoothAddress", ""));
        List<String> rows = Arrays.asList(
                "15-03-2024 12:00|08:30|mattino|Post|110|Glu|S|",
                "16-03-2024 12:00|20:05|sera||263|Glu|S|");
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).matches(SYNCED + "ricevuti:2 \\| Risultati salvati:2"));

        // The third record comes two hours after dinner. After-exercise plus after-meal gives A,
        // and 22:05 falls in notte. The meter sends all 3 records and only 1 is saved.
        meter.add(DINNER.plusHours(2), 98, 0, ArkrayMeter.MX_AFTER_EXERCISE | ArkrayMeter.MX_AFTER_MEAL);
        assertEquals(OK, receive(tabs));
        assertEquals(Arrays.asList(rows.get(0), rows.get(1), "16-03-2024 12:00|22:05|notte|A|98|Glu|S|"), rows());
        assertTrue(screen(tabs), screen(tabs).endsWith("ricevuti:3 | Risultati salvati:1"));
    }

    /** The default (no meter chosen), with another device in range: only the after-meal flag is read, control and deleted records are left out. */
    @Test
    public void arkrayDefaultFlags() {
        dongle(new ArkrayMeter()
                .add(BREAKFAST, 95, ArkrayMeter.AFTER_MEAL, 0)
                .add(BREAKFAST.plusHours(1), 140, ArkrayMeter.CONTROL, 0)
                .add(BREAKFAST.plusHours(2), 77, ArkrayMeter.DELETED, 0)
                .add(DINNER, 180, 0, ArkrayMeter.MX_BEFORE_MEAL));
        // A second device is also in range. Its empty meter adds nothing, and the rows show the
        // download still reads the first dongle's meter.
        BluetoothAir.add(new SerialDongle("66:55:44:33:22:11", "Cuffie", new ArkrayMeter()));
        TabMenuActivity tabs = App.withSettings(1);

        assertEquals(OK, receive(tabs));
        // AFTER_MEAL in the third argument gives Post. MX_BEFORE_MEAL in the fourth gives no
        // activity when no meter is chosen. The CONTROL and DELETED records are absent.
        assertEquals(Arrays.asList(
                "15-03-2024 12:00|08:30|mattino|Post|95|Glu|S|",
                "16-03-2024 12:00|20:05|sera||180|Glu|S|"), rows());
    }

    /** Meters 3, 4, 12, 14 with the connection type never set: glucose, then ketones. */
    @Test
    public void menarini() {
        dongle(new MenariniMeter()
                .glucose(BREAKFAST, "98", "mg/dL", "03")
                .glucose(DINNER, "145", "mg/dL", "00")
                .ketone(DINNER, "0.6", "00"));
        TabMenuActivity tabs = App.withSettings(1);
        chooseMeter(tabs, 3);

        assertEquals(OK, receive(tabs));
        // Flag 03 shows as Pre and 00 as empty. The ketone row shows null for both period and
        // activity.
        List<String> rows = Arrays.asList(
                "15-03-2024 12:00|08:30|mattino|Pre|98|Glu|S|",
                "16-03-2024 12:00|20:05|sera||145|Glu|S|",
                "16-03-2024 12:00|20:05|null|null|0.6|Ket|S|");
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).matches(SYNCED + "ricevuti:3 \\| Risultati salvati:3"));

        // The same three records come in again, and none is saved twice.
        assertEquals(OK, receive(tabs));
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).endsWith("ricevuti:3 | Risultati salvati:0"));
    }

    /** LO/HI, flag codes, the control flag "01" and the user's mmol/L; ketones keep their value. */
    @Test
    public void menariniValuesInMmol() {
        dongle(new MenariniMeter()
                .glucose(BREAKFAST, "LO", "mg/dL", "00")
                .glucose(BREAKFAST.plusHours(4), "HI", "mg/dL", "00")
                .glucose(DINNER, "180", "mg/dL", "05")
                .glucose(DINNER.plusMinutes(30), "160", "mg/dL", "01")
                .glucose(DINNER.plusHours(2), "99", "mg/dL", "07")
                .ketone(DINNER, "HI", "00")
                .ketone(DINNER.plusHours(2), "0.6", "00"));
        TabMenuActivity tabs = App.withSettings(2);
        chooseMeter(tabs, 14);

        assertEquals(OK, receive(tabs));
        // Unit 2 is mmol/L: 180 mg/dL is stored as 10 and 99 as 5.5, LO as -1 and HI as 999. Flag
        // 05 gives A and 07 gives Bed. The record flagged 01 at 20:35 is left out. Ketones keep
        // 0.6 as it is, while HI becomes 999.
        assertEquals(Arrays.asList(
                "15-03-2024 12:00|08:30|mattino||-1|Glu|S|",
                "15-03-2024 12:00|12:30|primo_pomeriggio||999|Glu|S|",
                "16-03-2024 12:00|20:05|sera|A|10|Glu|S|",
                "16-03-2024 12:00|22:05|notte|Bed|5.5|Glu|S|",
                "16-03-2024 12:00|20:05|null|null|999|Ket|S|",
                "16-03-2024 12:00|22:05|null|null|0.6|Ket|S|"), rows());
    }

    /** Meters 6, 7 on Bluetooth: the record count, then each record from the meter's memory. */
    @Test
    public void mendor() {
        // true gives the Mark activity and false gives none.
        dongle(new MendorMeter().add(BREAKFAST, 120, true).add(DINNER, 301, false));
        TabMenuActivity tabs = App.withSettings(1);
        chooseMeter(tabs, 7);
        // This sets connection spinner position 0; in BleDownloadTest, position 1 is Bluetooth LE.
        App.select(App.tab(tabs, 3), R.id.txtmeterNonaero, 0);

        assertEquals(OK, receive(tabs));
        List<String> rows = Arrays.asList(
                "15-03-2024 12:00|08:30|mattino|Mark|120|Glu|S|",
                "16-03-2024 12:00|20:05|sera||301|Glu|S|");
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).matches(SYNCED + "ricevuti:2 \\| Risultati salvati:2"));

        assertEquals(OK, receive(tabs));
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).endsWith("ricevuti:2 | Risultati salvati:0"));
    }

    /** Meters 8, 9, 11, 13 with Bluetooth chosen: the marks go to their own columns. */
    @Test
    public void aero() {
        dongle(new AeroMeter()
                .add(BREAKFAST, "87", "mg/dL", AeroMeter.CHECK | AeroMeter.AFTER_MEAL | AeroMeter.EXERCISE)
                .add(DINNER, "HI", "mg/dL", 0));
        TabMenuActivity tabs = App.withSettings(1);
        chooseMeter(tabs, 8);
        // txtmeteraero set to 1 chooses Bluetooth for meter 8.
        App.select(App.tab(tabs, 3), R.id.txtmeteraero, 1);

        assertEquals(OK, receive(tabs));
        // CHECK, AFTER_MEAL and EXERCISE land in the marks as AeroC AeroFB AeroEx, with an empty
        // activity. HI becomes 999.
        List<String> rows = Arrays.asList(
                "15-03-2024 12:00|08:30|mattino||87|Glu|S|AeroC AeroFB AeroEx",
                "16-03-2024 12:00|20:05|sera||999|Glu|S|");
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).matches(SYNCED + "ricevuti:2 \\| Risultati salvati:2"));

        assertEquals(OK, receive(tabs));
        assertEquals(rows, rows());
        assertTrue(screen(tabs), screen(tabs).endsWith("ricevuti:2 | Risultati salvati:0"));
    }

    /** The dongle is found but refuses every connection: the error toast, nothing saved or synced. */
    @Test
    public void noAnswer() {
        // The returned dongle is changed in place after it has been added, so the refusal holds
        // for every attempt, including the second download.
        dongle(new ArkrayMeter().add(BREAKFAST, 110, 0, 0)).answering = false;
        TabMenuActivity tabs = App.withSettings(1);

        assertEquals("error: Errore di comunicazione con il glucometro", receive(tabs));
        assertEquals(Arrays.asList(), rows());
        // Nothing is synced: the last sync keeps its dash and the counters show no numbers.
        assertEquals("- | Risultati ricevuti: | Risultati salvati:", screen(tabs));

        // Now with the dongle's address stored: the retries end in a new discovery, then the error.
        assertEquals("error: Errore di comunicazione con il glucometro", receive(tabs));
        assertEquals(Arrays.asList(), rows());
    }

    /** Meters that hang up before their first line (Menarini, then Aero): the download ends, nothing saved. */
    @Test
    public void hangUpAtOnce() {
        // A meter given as a lambda that closes its output at once. The download still ends with
        // the ok toast and zero counters.
        dongle((in, out) -> out.close());
        TabMenuActivity tabs = App.withSettings(1);
        chooseMeter(tabs, 3);
        assertEquals(OK, receive(tabs));
        assertEquals(Arrays.asList(), rows());
        assertTrue(screen(tabs), screen(tabs).matches(SYNCED + "ricevuti:0 \\| Risultati salvati:0"));

        // Once a meter is chosen and btnnometer is hidden, BleNfc.meter picks position 8 in the
        // txtMeter spinner instead of opening the chooser.
        BleNfc.meter(tabs, 8);
        App.select(App.tab(tabs, 3), R.id.txtmeteraero, 1);
        assertEquals(OK, receive(tabs));
        assertEquals(Arrays.asList(), rows());
    }

    /** Each download holds the wake lock until shortly after it ends, failed connections included. */
    @Test
    public void wakeLockHeldForEachDownloadOnly() {
        dongle(new ArkrayMeter().add(BREAKFAST, 110, 0, 0));
        TabMenuActivity tabs = App.withSettings(1);
        RicezioneActivity receive = App.tab(tabs, 2);

        assertEquals(OK, receive(tabs));
        // The lock is still held when the ok toast appears, and is released five seconds of looper
        // time later.
        assertTrue("no wake lock for the download", receive.wakeLock.isHeld());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(receive.wakeLock.isHeld());

        // Clearing BluetoothAir takes the first dongle out of range before a refusing one is added
        // with the same address.
        BluetoothAir.clear();
        dongle(new MenariniMeter().glucose(BREAKFAST, "98", "mg/dL", "03")).answering = false;
        chooseMeter(tabs, 3);
        assertEquals(ERROR, receive(tabs));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse("wake lock kept after failed connections", receive.wakeLock.isHeld());

        BluetoothAir.clear();
        dongle(new MendorMeter().add(BREAKFAST, 120, true)).answering = false;
        // BleNfc.meter returns the settings screen, so the connection spinner is set on it
        // directly.
        App.select(BleNfc.meter(tabs, 7), R.id.txtmeterNonaero, 0);
        assertEquals(ERROR, receive(tabs));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse("wake lock kept after failed connections", receive.wakeLock.isHeld());
    }

    /** With no notification sound on the phone the download still ends as done, once, and frees the wake lock. */
    @Test
    public void noNotificationSound() {
        // The sound failure is registered before the download, which must still end with a single
        // ok toast.
        BleNfc.noSound();
        dongle(new ArkrayMeter().add(BREAKFAST, 110, 0, 0));
        TabMenuActivity tabs = App.withSettings(1);

        assertEquals(OK, receive(tabs));
        assertEquals(Arrays.asList("15-03-2024 12:00|08:30|mattino||110|Glu|S|"), rows());
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(((RicezioneActivity) App.tab(tabs, 2)).wakeLock.isHeld());
    }

    private static SerialDongle dongle(SerialDongle.Meter meter) {
        // Every test's dongle has the same address and name. The default adapter is enabled once
        // the dongle is in range.
        SerialDongle dongle = new SerialDongle("00:11:22:33:44:55", "TorroVia 0042", meter);
        BluetoothAir.add(dongle);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return dongle;
    }

    /** Picks the meter in the settings' meter chooser. */
    private static void chooseMeter(TabMenuActivity tabs, int meter) {
        // Unlike BleNfc.meter, this always goes through the chooser and hands back the chooser's
        // own result code.
        ParamsActivity params = App.tab(tabs, 3);
        params.findViewById(R.id.btnnometer).performClick();
        App.idle();
        ShadowActivity.IntentForResult request = shadowOf(params).getNextStartedActivityForResult();
        MeterChooseActivity chooser = Robolectric.buildActivity(MeterChooseActivity.class, request.intent).setup().get();
        chooser.getWindow().getDecorView().findViewWithTag(String.valueOf(meter)).performClick();
        shadowOf(params).receiveResult(request.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        App.idle();
    }

    /** Presses Ricevi on the receive tab and waits (bounded) for the toast that ends the download. */
    private static String receive(TabMenuActivity tabs) {
        RicezioneActivity receive = App.tab(tabs, 2);
        Toast before = ShadowToast.getLatestToast();
        receive.findViewById(R.id.btnReceive).performClick();
        // The loop runs at most 200 rounds, which is 10 s of looper time and about 4 s of real
        // sleep for the Bluetooth threads. It stops as soon as the latest toast is a different
        // object.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == before; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // If there is no new toast, or the new one has no custom view, the latest toast's plain
        // text is returned instead.
        View toast = ShadowToast.getLatestToast() == before ? null : ShadowToast.getLatestToast().getView();
        if (toast == null) {
            return ShadowToast.getTextOfLatestToast();
        }
        TextView ok = toast.findViewById(R.id.testotoastok);
        TextView err = toast.findViewById(R.id.testotoasterr);
        // A custom toast counts as ok when it holds testotoastok; otherwise it is an error read
        // from testotoasterr.
        return ok != null ? "ok: " + ok.getText() : "error: " + err.getText();
    }

    /** The receive tab's last sync and counters. */
    private static String screen(TabMenuActivity tabs) {
        RicezioneActivity receive = App.tab(tabs, 2);
        // The three texts are joined by ' | ', giving '- | Risultati ricevuti: | Risultati
        // salvati:' before any sync.
        return ((TextView) receive.findViewById(R.id.txtLastSync)).getText() + " | "
                + ((TextView) receive.findViewById(R.id.txtReceived)).getText() + " | "
                + ((TextView) receive.findViewById(R.id.txtSaved)).getText();
    }

    /** t_risultati: day, time, period, activity, value, analisi, origine, Aero marks. */
    private static List<String> rows() {
        Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        // Glu rows come before Ket rows, each group ordered by day and time. The four aero columns
        // are joined with spaces, 'noaero' is removed and the ends are trimmed. If any of those
        // columns is NULL, the || result is NULL and the marks come out empty.
        Cursor c = db.rawQuery("select data, ora, periodo, attivita, risultato, analisi, origine,"
                + " trim(replace(aeroC || ' ' || aeroF || ' ' || aeroFB || ' ' || aeroEX, 'noaero', ''))"
                + " from t_risultati order by analisi, data, ora", null);
        SimpleDateFormat day = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        SimpleDateFormat time = new SimpleDateFormat("HH:mm");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            // Inner runs of spaces are collapsed: 'AeroC noaero AeroFB AeroEx' becomes 'AeroC
            // AeroFB AeroEx' in SQL and 'AeroC AeroFB AeroEx' here.
            rows.add(day.format(c.getLong(0)) + "|" + time.format(c.getLong(1)) + "|" + c.getString(2) + "|"
                    + c.getString(3) + "|" + c.getString(4) + "|" + c.getString(5) + "|" + c.getString(6)
                    + "|" + (c.isNull(7) ? "" : c.getString(7).replaceAll(" +", " ")));
        }
        c.close();
        db.close();
        return rows;
    }
}
