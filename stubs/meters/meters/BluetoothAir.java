// Stands in for the classic Bluetooth radio around the phone: the devices in range, which the
// adapter's discovery finds and which take RFCOMM connections. Its two shadows join Robolectric's
// own Bluetooth shadows to these devices; a test names them in @Config(shadows = ...).
package meters;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BluetoothAir {

    /** A device in range. */
    public interface Peer {
        String address();

        String name();

        /** Takes an RFCOMM connection to the service uuid over socket, or refuses it (false). */
        boolean accept(UUID uuid, BluetoothSocket socket);
    }

    private static final List<Peer> IN_RANGE = new CopyOnWriteArrayList<>();

    private BluetoothAir() {
    }

    public static void add(Peer peer) {
        IN_RANGE.add(peer);
    }

    public static void clear() {
        IN_RANGE.clear();
    }

    /** Discovery: every device in range answers the inquiry, then the inquiry ends. */
    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @RealObject
        private BluetoothAdapter adapter;
        // Polled from other threads while an inquiry runs.
        private volatile boolean discovering;

        @Implementation
        protected boolean startDiscovery() {
            discovering = true;
            final Context context = RuntimeEnvironment.getApplication();
            final Handler main = new Handler(Looper.getMainLooper());
            main.post(() -> {
                context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
                for (Peer peer : IN_RANGE) {
                    BluetoothDevice device = adapter.getRemoteDevice(peer.address());
                    ((ShadowBluetoothDevice) Shadow.extract(device)).setName(peer.name());
                    context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                            .putExtra(BluetoothDevice.EXTRA_NAME, peer.name()));
                }
                main.post(() -> {
                    if (discovering) {
                        discovering = false;
                        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
                    }
                });
            });
            return true;
        }

        @Implementation
        protected boolean cancelDiscovery() {
            discovering = false;
            return true;
        }

        @Implementation
        protected boolean isDiscovering() {
            return discovering;
        }
    }

    /** RFCOMM: the device in range at this address takes the connection; else connect() fails. */
    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice device;

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
            for (Peer peer : IN_RANGE) {
                if (peer.address().equals(device.getAddress()) && peer.accept(uuid, socket)) {
                    return socket;
                }
            }
            ShadowBluetoothSocket shadow = Shadow.extract(socket);
            shadow.setConnectException(new IOException("read failed, socket might closed or timeout"));
            socket.close();
            return socket;
        }
    }
}
