/*
 * Runs the BLE firmware update end to end under Robolectric. From the receive tab it opens
 * UpdateBle, feeds one scan result and picks it, then waits while the raw resource frmble is sent.
 * The OtaUpdateManager singleton's received image is the state both tests read. The "ota" log tag
 * shows completion or abort, and "OTA" shows progress. until() is the pump that lets main-looper
 * tasks, the fake clock and background threads interleave.
 */
package it.torrovia.lite;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.csr.uenergy.ota.model.OtaUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateBleTest {

    private static final String ADDRESS = "00:1A:7D:DA:71:0B";

    /** From the receive tab: opens the update screen, the stand-in device is found and chosen. */
    private UpdateBle chooseDevice() {
        RicezioneActivity ricezione = App.tab(App.withSettings(1), 2);
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        button(ricezione, R.string.ble_aggiorna).performClick();
        // The update screen is opened from the intent the receive tab started.
        Intent intent = shadowOf(ricezione).getNextStartedActivity();
        UpdateBle ble = Robolectric.buildActivity(UpdateBle.class, intent).setup().get();

        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName("Glucometro");
        // The host delivers scan results on a thread of its own.
        Thread scan = new Thread(() -> shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -60,
                new byte[]{3, 0x03, 0x0a, 0x18}));
        // The list only has the row once the scan thread has ended and its result has reached the
        // main looper, which until() pumps.
        scan.start();
        until(() -> !scan.isAlive() && ((ListView) ble.findViewById(R.id.scanListView)).getCount() == 1);
        ListView list = ble.findViewById(R.id.scanListView);
        // A fresh row view for position 0 is passed so the list's item-click listener runs as for
        // a user's choice.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return ble;
    }

    private static View button(android.app.Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    /**
     * Runs the main looper's tasks one at a time until the condition holds; when none is due, the clock moves on a
     * millisecond (the paused choreographer draws a frame only then) while background work goes on.
     */
    private static void until(BooleanSupplier condition) {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // At most 2000 steps; if every step is idle, that is 2000 ms of fake time and about 20 s
        // of real sleep. The final assertTrue fails without a message if the condition never
        // holds.
        for (int n = 0; n < 2000 && !condition.getAsBoolean(); n++) {
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(1));
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            } else {
                // One task at a time, so the condition is checked between tasks and the loop stops
                // as soon as it holds.
                main.runOneTask();
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    private static byte[] received() {
        return OtaUpdateManager.getInstance().getImageReceivedByDevice();
    }

    private static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    @Test
    public void updatesTheChosenDevice() throws Exception {
        chooseDevice();
        until(() -> logs("ota").contains("completed"));
        byte[] image;
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.frmble)) {
            image = in.readAllBytes();
        }
        byte[] got = received();
        assertEquals(image.length, got.length);
        // The CS block (bytes 16-55) carries the device's address, least significant byte first, and its crystal trim.
        assertArrayEquals(new byte[]{0x0b, 0x71, (byte) 0xda, 0x7d, 0x1a, 0x00, 0x23, 0x00}, Arrays.copyOfRange(got, 16, 24));
        assertArrayEquals(Arrays.copyOfRange(image, 0, 16), Arrays.copyOfRange(got, 0, 16));
        // So only bytes 24-55 and the final two bytes may differ from the resource file.
        assertArrayEquals(Arrays.copyOfRange(image, 56, image.length - 2), Arrays.copyOfRange(got, 56, got.length - 2));
        List<String> progress = logs("OTA");
        // The last progress line must be exactly " prog 100", leading space included.
        assertEquals(" prog 100", progress.get(progress.size() - 1));
    }

    @Test
    public void cancelStopsTheTransfer() {
        UpdateBle ble = chooseDevice();
        // Waits only until the first bytes reach the device, so the transfer is still running when
        // cancel is pressed.
        until(() -> received().length > 0);
        button(ble, R.string.ble_annulla).performClick();
        ShadowLooper.idleMainLooper();
        // Once the cancel and the pending main-looper work have run, only 20 bytes have reached
        // the device.
        assertEquals(20, received().length);
        assertTrue(logs("ota").contains("abort"));
    }
}
