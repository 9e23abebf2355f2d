/*
 * Tests the receive tab's download from a Bluetooth LE meter simulated by ArkrayBleMeter, and also
 * a call of BLEArkray on its own. Each test sets the host radios and the settings through
 * receiveTab and switches a meter on when one is needed. It then presses the receive button and
 * waits for the toast that ends the step. Finally it checks the stored rows, the counters and the
 * wake lock.
 */
package it.torrovia.lite;

import it.evvitro.libgluco.bluetooth.BLEArkray;
import meters.ArkrayBleMeter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static it.torrovia.lite.BleNfc.at;
import static it.torrovia.lite.BleNfc.nextToast;
import static it.torrovia.lite.BleNfc.rows;
import static it.torrovia.lite.BleNfc.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The receive button with a Bluetooth LE meter (BLEArkray) or the BLE dongle (BLEApexbioconnector). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BleDownloadTest {

    /**
     * The meter is switched off after each test so it cannot answer in the next one.
     */
    private ArkrayBleMeter meter;

    @After
    public void switchOff() {
        if (meter != null) {
            meter.switchOff();
        }
    }

    /**
     * host comes first so the radios are set before the app's first run. Tab 2 is the receive
     * screen.
     */
    private RicezioneActivity receiveTab(int unit, int meterChoice) {
        BleNfc.host();
        TabMenuActivity tabs = App.withSettings(unit);
        BleNfc.meter(tabs, meterChoice);
        return App.tab(tabs, 2);
    }

    @Test
    public void arkrayMeterPairsThenDownloadsItsReadingsOnce() throws Exception {
        RicezioneActivity receive = receiveTab(2, 10); // mmol/L
        // The meter holds four records. The expected rows show 120 as 6.67 in mmol/L, 15 (under
        // the range) as -1 and 650 (over it) as 999. Flag 1 gives Pre, flag 2 gives Post and
        // NO_MEAL gives an empty activity. The control reading is received but not saved, hence 4
        // received and 3 saved.
        meter = new ArkrayBleMeter("EBU-0042", "00:11:22:33:44:55", false)
                .reading(120, at(2019, 3, 5, 8, 7), 1) // before a meal
                .reading(15, at(2019, 3, 6, 21, 30), ArkrayBleMeter.NO_MEAL) // under the range
                .reading(650, at(2019, 3, 7, 13, 45), 2) // over the range, after a meal
                .control(100, at(2019, 3, 7, 14, 0));
        meter.switchOn();

        receive.findViewById(R.id.btnReceive).performClick();
        // The first press only pairs with the meter: it ends bonded, with no rows stored.
        assertEquals("ok: Associazione completata", nextToast(20));
        assertTrue(meter.isBonded());
        assertEquals(0, rows().size());

        receive.findViewById(R.id.btnReceive).performClick();
        assertEquals("ok: Scaricamento completato", nextToast(20));
        assertEquals(Arrays.asList(
                "05-03-2019 12:00 | 08:07 | mattino | Pre | 6.67 | Glu | S | noaero | noaero | noaero | noaero",
                "06-03-2019 12:00 | 21:30 | notte |  | -1 | Glu | S | noaero | noaero | noaero | noaero",
                "07-03-2019 12:00 | 13:45 | primo_pomeriggio | Post | 999 | Glu | S | noaero | noaero | noaero | noaero"),
                rows());
        assertEquals("Risultati ricevuti:4", text(receive, R.id.txtReceived));
        assertEquals("Risultati salvati:3", text(receive, R.id.txtSaved));
        assertTrue(text(receive, R.id.txtLastSync).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Five seconds of looper time pass before the wake lock is checked, since the download may
        // keep it for a short while after the toast.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse("wake lock kept after the download", receive.wakeLock.isHeld());

        // A third press reads the same records again, and none of them is stored twice.
        receive.findViewById(R.id.btnReceive).performClick();
        assertEquals("ok: Scaricamento completato", nextToast(20));
        assertEquals("Risultati salvati:0", text(receive, R.id.txtSaved));
        assertEquals(3, rows().size());
    }

    @Test
    public void arkrayMeterThatDoesNotAnswerGivesTheError() throws Exception {
        // No meter is switched on here, so nothing answers, and the last sync keeps its dash.
        RicezioneActivity receive = receiveTab(1, 10);
        receive.findViewById(R.id.btnReceive).performClick();
        assertEquals("error: Errore di comunicazione con il glucometro", nextToast(20));
        assertEquals(0, rows().size());
        assertEquals("-", text(receive, R.id.txtLastSync));
    }

    @Test
    public void arkrayMeterThatDropsTheLinkGivesTheError() throws Exception {
        RicezioneActivity receive = receiveTab(1, 10);
        meter = new ArkrayBleMeter("EBU-0042", "00:11:22:33:44:55", true).reading(120, at(2019, 3, 5, 8, 7), 1);
        meter.dropsLink = true; // before its records
        meter.switchOn();
        receive.findViewById(R.id.btnReceive).performClick();
        assertEquals("error: Errore di comunicazione con il glucometro", nextToast(20));
        assertEquals(0, rows().size());
    }

    /** The same BLEArkray asked twice reads the meter again, with the reading taken in between. */
    @Test
    public void arkrayConnectorReadsTheMeterEachTime() throws Exception {
        BleNfc.host();
        meter = new ArkrayBleMeter("EBU-0042", "00:11:22:33:44:55", true).reading(120, at(2019, 3, 5, 8, 7), 1);
        meter.switchOn();
        BLEArkray ble = new BLEArkray(RuntimeEnvironment.getApplication());
        // The count of '@'-separated items before the first '#' is the number of readings
        // returned: 1, then 2 after a reading is added in between.
        assertEquals(1, download(ble).split("#")[0].split("@").length);
        meter.reading(130, at(2019, 3, 6, 8, 7), 1);
        assertEquals(2, download(ble).split("#")[0].split("@").length);
    }

    private static String download(BLEArkray ble) throws Exception {
        // downlaodARKRAYBLE runs on a new thread while await keeps the main looper running. get is
        // called only once the future is done.
        Future<String> records = Executors.newSingleThreadExecutor().submit(ble::downlaodARKRAYBLE);
        App.await(records::isDone, 20);
        return records.get();
    }

    @Test
    public void dongleNotFoundEndsTheDownload() throws Exception {
        RicezioneActivity receive = receiveTab(1, 3); // glucose and ketones
        // On the settings tab, the connection spinner txtmeterNonaero is set to 1 (Bluetooth LE).
        // Nothing is switched on to answer, so the download cannot connect.
        App.select(App.tab((TabMenuActivity) receive.getParent(), 3), R.id.txtmeterNonaero, 1); // Bluetooth LE
        receive = App.tab((TabMenuActivity) receive.getParent(), 2);
        receive.findViewById(R.id.btnReceive).performClick();
        String error = "error: Errore di comunicazione con il glucometro";
        assertEquals(error, nextToast(20));
        // Real time and then looper time let the second error toast come out before the list of
        // toasts is compared.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(error, error), BleNfc.toastTexts()); // shown twice, as the code asks
        assertEquals("-", text(receive, R.id.txtLastSync));
        assertEquals(0, rows().size());
        assertFalse("wake lock kept after the error", receive.wakeLock.isHeld());
    }
}
