/*
 * Robolectric tests that drive NFC tag touches through the host's tab screen while the main looper
 * stays paused. nfcMeter sets up the host and the settings, picks the meter and its NFC connection
 * type, and opens the receive tab. pair and read wrap a tag touch with waits for the prompt, then
 * for the toast and for NFCinprogress to clear. Assertions check the stored rows, the per-barcode
 * indexes, the receive screen's labels and the wake lock through the BleNfc and App helpers. Each
 * test's tag meters are unregistered afterwards, so no test sees another's tags.
 */
package it.torrovia.lite;

import android.app.AlertDialog;
import android.content.DialogInterface;

import it.zcs.nfc.NfcMeter;
import meters.AeroNfcTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static it.torrovia.lite.BleNfc.indexes;
import static it.torrovia.lite.BleNfc.nextToast;
import static it.torrovia.lite.BleNfc.prompt;
import static it.torrovia.lite.BleNfc.rows;
import static it.torrovia.lite.BleNfc.text;
import static it.torrovia.lite.BleNfc.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A meter's NFC tag brought to the phone while the app is in the foreground (meters 8, 9, 11, 13 with NFC). */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class NfcDownloadTest {

    @After
    public void forgetMeters() {
        // Tag meters registered by one test would otherwise still answer in the next test.
        NfcMeter.unregisterAll();
    }

    /**
     * The meter number picks the meter in the settings, and position 0 of the Aero type spinner is
     * NFC. Tab 2 is the receive tab, which the first test casts to RicezioneActivity.
     */
    private static TabMenuActivity nfcMeter(int meter) {
        BleNfc.host();
        TabMenuActivity tabs = App.withSettings(1);
        App.select(BleNfc.meter(tabs, meter), R.id.txtmeteraero, 0); // NFC
        App.tab(tabs, 2);
        return tabs;
    }

    private static long at(int year, int month, int day, int hour, int minute) {
        // The tag meter takes its reading times as epoch milliseconds, so BleNfc.at's calendar is
        // converted here.
        return BleNfc.at(year, month, day, hour, minute).getTimeInMillis();
    }

    /** Touches the tag of a meter not yet paired and says yes to the prompt. */
    private static void pair(TabMenuActivity tabs, AeroNfcTag tag) throws InterruptedException {
        touch(tabs, tag.touch());
        App.await(() -> prompt() != null, 10);
        AlertDialog prompt = prompt();
        // The positive button pairs the meter. With the looper paused, the click's posted work
        // only runs when the main looper is idled for a second.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Touches the tag of a paired meter and waits for the read's toast and for the reader to take tags again. */
    private static String read(TabMenuActivity tabs, AeroNfcTag tag) throws InterruptedException {
        touch(tabs, tag.touch());
        // The toast wait allows 10 seconds and the in-progress wait 15; a touch made while
        // NFCinprogress is still true would meet a reader not yet taking tags.
        String toast = nextToast(10);
        App.await(() -> !tabs.NFCinprogress, 15);
        return toast;
    }

    @Test
    public void aeroTagPairsThenEachReadResumesFromTheStoredIndex() throws Exception {
        // Meter 11 reads ketones as well as glucose, so the ketone reading below is downloaded
        // too.
        TabMenuActivity tabs = nfcMeter(11); // glucose and ketones
        RicezioneActivity receive = (RicezioneActivity) tabs.getCurrentActivity();
        // A four-byte tag id, the barcode the prompt and the indexes are keyed by, and the ST tag
        // kind.
        AeroNfcTag tag = new AeroNfcTag(new byte[]{0x04, 0x5a, 0x11, 0x22}, "AK5501", NfcMeter.Kind.ST);
        tag.meter.addGlucose("120", "mg/dL", 2, at(2019, 3, 5, 8, 7)) // before a meal
                .addGlucose("HI", "mg/dL", 0, at(2019, 3, 6, 21, 30))
                .addKetone("0.6", at(2019, 3, 6, 21, 31));

        touch(tabs, tag.touch());
        App.await(() -> prompt() != null, 10);
        // The pairing prompt's message names the meter's barcode.
        assertTrue(((android.widget.TextView) prompt().findViewById(android.R.id.message)).getText().toString().contains("AK5501"));
        prompt().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(BleNfc.barcodes().contains("AK5501"));
        // Pairing only stores the barcode; no reading is downloaded until the next touch.
        assertEquals(0, rows().size());

        assertEquals("ok: Scaricamento completato", read(tabs, tag));
        // "HI" is stored as 999 and "LO" (below) as -1. The third addGlucose argument 2 becomes
        // AeroF and 8 becomes AeroEx, while 0 leaves that column blank. The period follows the
        // hour: 08:07 is mattino and 21:30 is notte. The ketone row has null in the glucose-only
        // columns.
        assertEquals(Arrays.asList(
                "05-03-2019 12:00 | 08:07 | mattino |  | 120 | Glu | S |  | AeroF |  | ",
                "06-03-2019 12:00 | 21:30 | notte |  | 999 | Glu | S |  |  |  | ",
                "06-03-2019 12:00 | 21:31 | null | null | 0.6 | Ket | S | null | null | null | null"), rows());
        // The indexes are the next glucose and next ketone index, both starting at 1. Two glucose
        // readings give 3 and one ketone gives 2, so "3/2".
        assertEquals("3/2", indexes("AK5501"));
        // The saved count covers the latest read only: 3 here, then 1 after the next read.
        assertEquals("Risultati salvati:3", text(receive, R.id.txtSaved));
        assertTrue(text(receive, R.id.txtLastSync).matches("\\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d:\\d\\d"));
        // Five more seconds let the delayed wake-lock release run.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertFalse(tabs.wakeLock.isHeld());

        tag.meter.addGlucose("LO", "mg/dL", 8, at(2019, 3, 7, 13, 45)); // exercise
        assertEquals("ok: Scaricamento completato", read(tabs, tag));
        assertEquals(4, rows().size());
        // 13:45 falls in primo_pomeriggio, "LO" is stored as -1, and flag 8 gives AeroEx.
        assertEquals("07-03-2019 12:00 | 13:45 | primo_pomeriggio |  | -1 | Glu | S |  |  |  | AeroEx", rows().get(3));
        // Only the new glucose reading was read, so the glucose index moves from 3 to 4 and the
        // ketone index stays at 2.
        assertEquals("4/2", indexes("AK5501"));
        assertEquals("Risultati salvati:1", text(receive, R.id.txtSaved));

        tag.meter.setReadable(false); // the meter does not answer
        // A failed read shows the error toast and changes neither the rows nor the stored indexes.
        assertEquals("error: Lettura NFC interrotta", read(tabs, tag));
        assertEquals(4, rows().size());
        assertEquals("4/2", indexes("AK5501"));
    }

    @Test
    public void aNewMeterStartsFromItsFirstReadings() throws Exception {
        TabMenuActivity tabs = nfcMeter(11);
        AeroNfcTag first = new AeroNfcTag(new byte[]{1, 1, 1, 1}, "AK1111", NfcMeter.Kind.CLASSIC);
        first.meter.addGlucose("101", "mg/dL", 0, at(2019, 3, 5, 8, 0))
                .addKetone("0.4", at(2019, 3, 5, 8, 1)).addKetone("0.5", at(2019, 3, 5, 9, 1));
        pair(tabs, first);
        read(tabs, first);
        // One glucose reading and two ketones give 1+1 and 2+1, so "2/3".
        assertEquals("2/3", indexes("AK1111"));

        // Only the meter is changed here; the NFC type chosen by nfcMeter is left as it is, and
        // the receive tab is opened again.
        BleNfc.meter(tabs, 8); // a glucose-only meter
        App.tab(tabs, 2);
        AeroNfcTag second = new AeroNfcTag(new byte[]{2, 2, 2, 2}, "AK2222", NfcMeter.Kind.CLASSIC);
        second.meter.addGlucose("150", "mg/dL", 0, at(2019, 3, 6, 8, 0));
        pair(tabs, second);
        read(tabs, second);
        // A barcode not seen before starts at 1/1, so its one glucose reading gives "2/1" whatever
        // AK1111 stored.
        assertEquals("2/1", indexes("AK2222"));
    }

    @Test
    public void aReadWithNoNotificationSoundStillShowsItsToast() throws Exception {
        TabMenuActivity tabs = nfcMeter(8);
        // Turns off the notification sound, so the toast is shown without a sound.
        BleNfc.noSound();
        AeroNfcTag tag = new AeroNfcTag(new byte[]{5, 5, 5, 5}, "AK5555", NfcMeter.Kind.CLASSIC);
        tag.meter.addGlucose("101", "mg/dL", 0, at(2019, 3, 5, 8, 0));
        pair(tabs, tag);
        assertEquals("ok: Scaricamento completato", read(tabs, tag));
        assertEquals(1, rows().size());
    }

    @Test
    public void tagsNotReadLeaveNoWakeLockAndTheNextTagIsRead() throws Exception {
        BleNfc.host();
        TabMenuActivity tabs = App.withSettings(1);
        // Unlike nfcMeter, no connection type is selected here; the settings already show NFC.
        BleNfc.meter(tabs, 8); // the connection type left as the settings show it: NFC
        AeroNfcTag tag = new AeroNfcTag(new byte[]{3, 3, 3, 3}, "AK3333", NfcMeter.Kind.CLASSIC);
        tag.meter.addGlucose("101", "mg/dL", 0, at(2019, 3, 5, 8, 0));

        App.tab(tabs, 0); // another tab selected
        touch(tabs, tag.touch());
        // Six seconds cover the five-second delayed release, so a lock still held afterwards is a
        // lock that was kept.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(prompt());
        assertFalse("wake lock kept on another tab", tabs.wakeLock.isHeld());

        App.tab(tabs, 2);
        touch(tabs, tag.touch());
        App.await(() -> prompt() != null, 10);
        // Cancelling is what Back does to the prompt: no button is pressed.
        prompt().cancel(); // dismissed with Back
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS); // the delayed release
        assertFalse("wake lock kept after a dismissed prompt", tabs.wakeLock.isHeld());

        // With a meter not read by NFC, a touch on the receive tab brings no prompt.
        BleNfc.meter(tabs, 10); // a meter not read by NFC
        App.tab(tabs, 2);
        touch(tabs, tag.touch());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertNull(prompt());
        assertFalse("wake lock kept with another meter", tabs.wakeLock.isHeld());

        BleNfc.meter(tabs, 8);
        App.tab(tabs, 2);
        touch(tabs, tag.touch());
        // After three touches that read nothing, the same tag still brings the pairing prompt.
        App.await(() -> prompt() != null, 10);
    }
}
