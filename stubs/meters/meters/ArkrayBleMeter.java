// Stands in for the Bluetooth LE meter that BLEArkray reads. Switched on, it advertises its name
// to the host's LE scans; a connection to it finds the standard Glucose service: measurement
// (0x2A18), context (0x2A34), feature (0x2A51) and record access control point (0x2A52), each with
// its client configuration descriptor. Once its notifications are enabled, the request "report
// stored records: all" (0x01 0x01) is answered with one measurement notification a reading (flags,
// sequence number, base time, concentration in kg/L as an SFLOAT, type and sample location), one
// context notification (flags, sequence number, meal) for a reading that has a meal, then the
// control point's indication "response code: success". A meter not bonded bonds on the first
// descriptor write (a pairing connection) and sends no records on that connection.
package meters;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public class ArkrayBleMeter {

    private static final UUID GLUCOSE = uuid(0x1808);
    private static final UUID MEASUREMENT = uuid(0x2A18);
    private static final UUID CONTEXT = uuid(0x2A34);
    private static final UUID FEATURE = uuid(0x2A51);
    private static final UUID RACP = uuid(0x2A52);
    private static final UUID CONFIG = uuid(0x2902);

    /** Meal values of the context: 1 before a meal, 2 after a meal, 3 fasting, 4 casual, 5 bedtime. */
    public static final int NO_MEAL = 0;

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter =
            ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    private final BluetoothDevice device;
    private final byte[] advertisement;
    private final List<byte[]> measurements = new ArrayList<>();
    private final List<byte[]> contexts = new ArrayList<>();
    /** The meter's radio: it answers on its own thread, as a remote device does. */
    private final ExecutorService radio = Executors.newSingleThreadExecutor();
    private volatile boolean on;
    /** Set, the meter drops the link when asked for its records, as one going out of range does. */
    public volatile boolean dropsLink;
    private volatile BluetoothGatt link;

    public ArkrayBleMeter(String name, String address, boolean bonded) {
        device = adapter.getRemoteDevice(address);
        ShadowBluetoothDevice shadow = shadowOf(device);
        shadow.setName(name);
        shadow.setBondState(bonded ? BluetoothDevice.BOND_BONDED : BluetoothDevice.BOND_NONE);
        shadow.setGattConnectionInterceptor(this::connected);
        byte[] n = name.getBytes();
        advertisement = new byte[n.length + 2];
        advertisement[0] = (byte) (n.length + 1);
        advertisement[1] = 0x09; // complete local name
        System.arraycopy(n, 0, advertisement, 2, n.length);
    }

    /** A blood reading in mg/dL taken at time; meal is NO_MEAL or a context meal value. */
    public ArkrayBleMeter reading(int mgdl, Calendar time, int meal) {
        return record(mgdl, time, meal, 0x11); // capillary whole blood, finger
    }

    /** A control solution test. */
    public ArkrayBleMeter control(int mgdl, Calendar time) {
        return record(mgdl, time, NO_MEAL, 0x4A); // control solution, control solution
    }

    private ArkrayBleMeter record(int mgdl, Calendar t, int meal, int typeLocation) {
        int seq = measurements.size() + 1;
        int year = t.get(Calendar.YEAR);
        int sfloat = (0xB << 12) | (mgdl & 0x0FFF); // mgdl × 10^-5 kg/L
        measurements.add(bytes(meal == NO_MEAL ? 0x02 : 0x12, seq, seq >> 8, year, year >> 8,
                t.get(Calendar.MONTH) + 1, t.get(Calendar.DAY_OF_MONTH), t.get(Calendar.HOUR_OF_DAY),
                t.get(Calendar.MINUTE), t.get(Calendar.SECOND), sfloat, sfloat >> 8, typeLocation));
        if (meal != NO_MEAL) {
            contexts.add(bytes(0x02, seq, seq >> 8, meal));
        }
        return this;
    }

    public boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /** Starts advertising, every 100 ms, to the LE scans running on the host. */
    public void switchOn() {
        on = true;
        Thread t = new Thread(() -> {
            ShadowBluetoothAdapter shadow = shadowOf(adapter);
            while (on) {
                if (link == null) {
                    try {
                        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadow.getLeScanCallbacks())) {
                            scan.onLeScan(device, -50, advertisement);
                        }
                    } catch (RuntimeException scanChanged) {
                        // a scan started or stopped meanwhile: the next advertisement reaches it
                    }
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    public void switchOff() {
        on = false;
    }

    /** A host's connectGatt: the meter serves its Glucose service and takes the link up. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(GLUCOSE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        int indicate = BluetoothGattCharacteristic.PROPERTY_INDICATE | BluetoothGattCharacteristic.PROPERTY_WRITE;
        BluetoothGattCharacteristic[] all = {characteristic(MEASUREMENT, notify), characteristic(CONTEXT, notify),
                characteristic(FEATURE, BluetoothGattCharacteristic.PROPERTY_READ), characteristic(RACP, indicate)};
        for (BluetoothGattCharacteristic c : all) {
            service.addCharacteristic(c);
            shadow.allowCharacteristicNotification(c);
        }
        shadow.addDiscoverableService(service);
        Session session = new Session(gatt, shadow.getGattCallback(), service);
        shadow.setGattCallback(session);
        link = gatt;
        // The link comes up once connectGatt has returned: the host calls it from a task on the main looper.
        new Handler(Looper.getMainLooper()).post(() -> radio.execute(() -> shadow.notifyConnection(device.getAddress())));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED | BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED);
        if (properties != BluetoothGattCharacteristic.PROPERTY_READ) {
            c.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE_ENCRYPTED));
        }
        return c;
    }

    /** One connection: the meter's side of the host's writes, and the host's callback. */
    private final class Session extends BluetoothGattCallback {
        private final BluetoothGatt gatt;
        private final BluetoothGattCallback host;
        private final BluetoothGattService service;
        private boolean pairing;

        Session(BluetoothGatt gatt, BluetoothGattCallback host, BluetoothGattService service) {
            this.gatt = gatt;
            this.host = host;
            this.service = service;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                link = null;
            }
            host.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            host.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (!isBonded()) {
                // The descriptors need an encrypted link: the host bonds with the meter.
                pairing = true;
                bond(BluetoothDevice.BOND_BONDING, BluetoothDevice.BOND_NONE);
                bond(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_BONDING);
            }
            host.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] request = c.getValue().clone();
            host.onCharacteristicWrite(g, c, status);
            if (c.getUuid().equals(RACP) && !pairing) {
                radio.execute(() -> {
                    if (dropsLink) {
                        shadowOf(gatt).notifyDisconnection(device.getAddress());
                    } else {
                        answer(request);
                    }
                });
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            host.onCharacteristicRead(g, c, status);
        }

        private void answer(byte[] request) {
            if (request.length == 2 && request[0] == 0x01 && request[1] == 0x01) {
                for (int i = 0; i < measurements.size(); i++) {
                    byte[] m = measurements.get(i);
                    send(MEASUREMENT, m);
                    for (byte[] x : contexts) {
                        if (x[1] == m[1] && x[2] == m[2]) {
                            send(CONTEXT, x);
                        }
                    }
                }
                send(RACP, bytes(0x06, 0x00, 0x01, measurements.isEmpty() ? 0x06 : 0x01));
            } else {
                send(RACP, bytes(0x06, 0x00, request.length > 0 ? request[0] : 0, 0x02)); // op code not supported
            }
        }

        /** A notification or indication, if the host enabled it in the descriptor. */
        private void send(UUID uuid, byte[] value) {
            BluetoothGattCharacteristic c = service.getCharacteristic(uuid);
            byte[] config = c.getDescriptor(CONFIG).getValue();
            boolean enabled = config != null && (Arrays.equals(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || Arrays.equals(config, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE));
            if (enabled && link == gatt) {
                c.setValue(value);
                host.onCharacteristicChanged(gatt, c, value);
            }
        }
    }

    private void bond(int state, int previous) {
        shadowOf(device).setBondState(state);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous));
    }

    private static UUID uuid(int short16) {
        return UUID.fromString(String.format("0000%04x-0000-1000-8000-00805f9b34fb", short16));
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }
}
