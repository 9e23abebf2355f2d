/*
 * Finds a meter over Bluetooth LE by device name, connects through GATT, turns on notifications on
 * three characteristics in turn, writes a request to RACP and collects the notified values as hex
 * strings until an RACP value arrives. downlaodARKRAYBLE starts the scan and then spins on
 * tornadila, which close() sets. The scan callback, the GATT callbacks and mPairReceiver drive all
 * later steps and fill dataPars and dataParsFL. The result is the measurement strings, "#", then
 * the context strings; it is "PAIR" when the device was unbonded, or "" when setup fails or no
 * device is found within 10 seconds.
 */
package it.evvitro.libgluco.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BLEArkray {

    /**
     * Descriptor written on each used characteristic to turn on its notifications or indications.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    /**
     * Device picked by the scan; close() clears it first, so the disconnect it causes does not
     * call close() again.
     */
    BluetoothDevice meter;

    /**
     * Set once connectGatt has been started; it stops the scan timeout and keeps repeated scan
     * results from connecting twice.
     */
    boolean trovato_ble;

    Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    private BluetoothGattCharacteristic Measurement, MeasurementContext, Feature, RACP;

    /**
     * True when the chosen device was unbonded at discovery; such a run returns "PAIR" and reports
     * pairing callbacks instead of download ones.
     */
    private boolean isPairing;

    private BluetoothGattDescriptor descritttoreMeasurement,
            descritttoreMeasurementContext, descritttoreRACP;
    /**
     * Counts completed descriptor writes so each one starts the next setup step; see
     * onDescriptorWrite.
     */
    int giro = 0;
    int ricevuti = 0;
    int ricevutifl = 0;
    boolean enable = false;
    /**
     * Ends the wait loop in downlaodARKRAYBLE; volatile so writes from callback threads are seen
     * by the spinning thread.
     */
    volatile boolean tornadila = false;
    /**
     * Hex strings of measurement and context notifications, each followed by "@".
     */
    String dataPars = "";
    String dataParsFL = "";
    /**
     * When bonding completes the connection is closed after 4 seconds, which ends the current run;
     * when the adapter turns off it is switched on again and the connection closed after 1 second.
     */
    private final BroadcastReceiver mPairReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                switch (device.getBondState()) {

                    case BluetoothDevice.BOND_BONDING:
                        Log.d("BTLE", "it is pairing");

                        break;
                    case BluetoothDevice.BOND_BONDED:
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                close();
                            }
                        }, 4000);

                        Log.d("BTLE", "finish");
                        break;
                    case BluetoothDevice.BOND_NONE:
                        Log.d("BTLE", "cancel");

                        break;
                }

            } else if (action
                    .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                switch (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                        BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_ON:
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        break;
                    case BluetoothAdapter.STATE_OFF:
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mBluetoothAdapter.enable();
                                close();
                            }
                        }, 1000);

                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        break;
                }
            }

        }
    };

    public MeterDelegateBle delegate;

    public BLEArkray(Context c) {
        mContext = c;
    }

    /**
     * Blocks the caller until close() runs or, if no device is found, 10 seconds pass; state from
     * a previous run is reset first and the receiver is registered before scanning so bond changes
     * are seen.
     */
    public String downlaodARKRAYBLE() {
        trovato_ble = false;
        isPairing = false;
        tornadila = false;
        dataPars = "";
        dataParsFL = "";
        giro = 0;
        IntentFilter filter = new IntentFilter(
                BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.registerReceiver(mPairReceiver, filter);

        long start = System.currentTimeMillis();
        if (delegate != null)
            delegate.MeterSearchBle();
        try {
            final BluetoothManager bluetoothManager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(
                        BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivity(enableBtIntent);

            } else {
                enable = true;
            }

            if (enable) {

                mBluetoothAdapter.startLeScan(mLeScanCallback);
            } else {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

            }

        } catch (Exception ex) {
            // Any setup failure unregisters the receiver and returns an empty string.
            Log.d("BTLE", ex.getMessage());
            mContext.unregisterReceiver(mPairReceiver);
            return "";
        }

        // wait until the download finishes or the scan times out
        while (!tornadila) {
            // The timeout only applies before a device is found. After that, only close() ends the
            // wait: after the records, or when the connection fails or drops.
            if (System.currentTimeMillis() - start > 10000) {
                if (!trovato_ble) {

                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    dataPars = "";
                    tornadila = true;
                }
            }

        }

        // A pairing run returns "PAIR" in place of any collected data.
        if (!isPairing) {
            if (delegate != null)
                delegate.MeterDownloadCompleteble();
        } else {
            if (delegate != null)
                delegate.MeterPairComplete();
            dataPars = "PAIR";
        }

        mContext.unregisterReceiver(mPairReceiver);
        return dataPars;
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            // Only devices whose name starts with "EAM2" or "EBU" are taken; results without a
            // name are ignored.
            if (device != null && device.getName() != null) {
                if (device.getName().startsWith("EAM2")
                        || device.getName().startsWith("EBU")) {
                    if (delegate != null)
                        delegate.MeterFind();

                    meter = device;
                    mBluetoothAdapter.cancelDiscovery();
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    if (meter.getBondState() == BluetoothDevice.BOND_NONE) {
                        isPairing = true;
                    }

                    // The connection is posted to the main looper and guarded by trovato_ble, so
                    // only the first matching result calls connectGatt even if several arrive.
                    mHandler = new Handler(mContext.getMainLooper());
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (!trovato_ble) {
                                trovato_ble = true;

                                // autoConnect false asks for a direct connection now rather than
                                // waiting for the device to appear.
                                mBluetoothGatt = meter.connectGatt(
                                        mContext, false, mGattCallback);

                            }

                        }
                    });

                }
            }
        }
    };

    // Various callback methods defined by the BLE API.
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {

            // Characteristics are usable only after discovery, which continues in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                Log.d("BTLE", "Connected to GATT server.");
                if (!isPairing) {
                    if (delegate != null)
                        delegate.MeterConnectedble();
                } else {
                    if (delegate != null)
                        delegate.MeterPairInProgress();
                }

                Log.d("BTLE", "Attempting to start service discovery:");
                gatt.discoverServices();

            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

                Log.d("BTLE", "Disconnected from GATT server.");
                // meter is null once close() has begun, so its own disconnect is not closed again.
                if (meter != null)
                    close();
            }
        }

        // Picks the four characteristics by UUID prefix over every service, a later match
        // replacing an earlier one, then starts the chain of descriptor writes with Measurement;
        // each later write waits for onDescriptorWrite, as Android runs one GATT operation at a
        // time.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            List<BluetoothGattService> gattServices = gatt.getServices();
            for (int j = 0; j < gattServices.size(); j++) {

                BluetoothGattService servizio = gattServices.get(j);
                Log.d("BTLE", "servizoooooo." + servizio.getUuid());
                List<BluetoothGattCharacteristic> caratteristiche = servizio
                        .getCharacteristics();
                for (int i = 0; i < caratteristiche.size(); i++) {

                    BluetoothGattCharacteristic caratteristica = caratteristiche
                            .get(i);
                    Log.d("BTLE",
                            "caratteristica . " + caratteristica.getUuid());

                    if (caratteristica.getUuid().toString()
                            .startsWith("00002a18")) {
                        descritttoreMeasurement = caratteristica
                                .getDescriptor(UUID
                                        .fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        Measurement = caratteristica;

                    }

                    if (caratteristica.getUuid().toString()
                            .startsWith("00002a34")) {
                        descritttoreMeasurementContext = caratteristica
                                .getDescriptor(UUID
                                        .fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        MeasurementContext = caratteristica;

                    }

                    if (caratteristica.getUuid().toString()
                            .startsWith("00002a51")) {

                        Feature = caratteristica;

                    }

                    if (caratteristica.getUuid().toString()
                            .startsWith("00002a52")) {
                        RACP = caratteristica;

                        descritttoreRACP = caratteristica.getDescriptor(UUID
                                .fromString(CLIENT_CHARACTERISTIC_CONFIG));
                    }
                }
            }

            // setCharacteristicNotification only enables local delivery; the descriptor write asks
            // the meter to send.
            gatt.setCharacteristicNotification(Measurement, true);
            descritttoreMeasurement
                    .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descritttoreMeasurement);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {

        }

        // Steps by giro: after the first write it enables MeasurementContext notifications, after
        // the second RACP indications, and after the third it writes the request bytes to RACP,
        // whose answers arrive in onCharacteristicChanged.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            giro++;

            if (giro == 1) {

                gatt.setCharacteristicNotification(MeasurementContext, true);

                descritttoreMeasurementContext
                        .setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(descritttoreMeasurementContext);
            }
            if (giro == 2) {

                gatt.setCharacteristicNotification(RACP, true);

                descritttoreRACP
                        .setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descritttoreRACP);
            }

            if (giro == 3) {
                // Moving giro past 3 keeps any later descriptor write from repeating a step.
                giro = 7;

                // aspetto risposta-----------------------------------------------

                byte[] value = { (byte) 0x01, (byte) 0x01 };
                RACP.setValue(value);
                gatt.writeCharacteristic(RACP);

            }

        }

        // Each value is turned into uppercase hex, two digits per byte, e.g. {0x1B, 0xA0} gives
        // "1BA0", and routed by UUID prefix; an RACP value ends the run, so the result reads like
        // "A1@A2@#C1@C2@" for two measurements and two contexts.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {

            byte[] value = characteristic.getValue();

            try {
                Thread.sleep(10);
            } catch (Exception ex) {
            }
            StringBuilder sb = new StringBuilder(value.length);
            if (value != null && value.length > 0) {

                // %02X prints a Byte as unsigned, so negative bytes still give two digits.
                for (byte byteChar : value)

                    sb.append(String.format("%02X", byteChar));

                Log.d("BTLE", "Rice  : " + sb.toString());

            }

            if (characteristic.getUuid().toString().startsWith("00002a18")) {

                ricevuti++;
                if (delegate != null)
                    delegate.MeterDownloadedble(ricevuti);

                dataPars += sb.toString() + "@";

            }

            if (characteristic.getUuid().toString().startsWith("00002a34")) {

                ricevutifl++;

                // This value only adds a log line; it is still appended below.
                if (sb.toString().equals("80520102")) {

                    Log.d("BTLE", "RACP    ESCO Rice count . " + ricevuti
                            + " flag count " + ricevutifl);

                }

                // parsing flag
                dataParsFL += sb.toString() + "@";

            }

            if (characteristic.getUuid().toString().startsWith("00002a52")) {

                Log.d("BTLE", "RACP    ESCO Rice count . " + ricevuti
                        + " flag count " + ricevutifl);
                // The RACP value itself is not stored; the context strings follow the measurements
                // after "#", and close() releases the waiting thread.
                dataPars += "#" + dataParsFL;
                close();

            }

            Log.d("BTLE", "Risultati count . " + ricevuti + " flag count "
                    + ricevutifl);

        }

    };

    /**
     * Disconnects and releases the shared GATT handle, then sets tornadila; when no handle exists
     * it returns at once and leaves tornadila unchanged, so calling it twice is harmless.
     */
    public void close() {

        if (mBluetoothGatt == null) {
            Log.d("BTLE", "gath null");
            return;
        }

        meter = null;
        mBluetoothGatt.disconnect();
        mBluetoothGatt.close();
        mBluetoothGatt = null;

        tornadila = true;
    }

    /**
     * Static, so one handle is shared by every BLEArkray instance.
     */
    private static BluetoothGatt mBluetoothGatt;

}
