/*
 * Downloads stored readings from a Bluetooth LE meter and returns them as one text block.
 * downlaodApexbioBLE starts an LE scan and then busy-waits on the volatile tornadila flag while
 * Android callbacks on other threads do the work. The scan callback connects to the first matching
 * device. The GATT callback discovers services, enables notifications one descriptor at a time
 * (counted by giro), and writes RACP to request records. Each measurement notification is parsed
 * into dataParsProvvisorio, then completed with marker flags and appended to dataPars. cinquino
 * counts RACP responses to decide whether to request more, start the ketone phase or finish;
 * finishing calls close, which sets tornadila so the download method returns.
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
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

/**
 * All download state lives in instance fields. downlaodApexbioBLE resets the counters at its
 * start, so one instance should run a single download at a time.
 */
public class BLEApexbioconnector {

    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Set true once the adapter is found enabled; nothing shown sets it back to false, so later
     * downloads on the same instance skip the enabled check's outcome.
     */
    boolean enable = false;
    BluetoothDevice meter;
    /**
     * Guards against the scan reporting the same or another matching device again, so that
     * connectGatt runs once per download; it is also read by the 10 s timeout in the wait loop.
     */
    boolean trovato_ble;
    Context mContext;
    private static final int STATE_DISCONNECTED = 0;
    private BluetoothGatt mBluetoothGatt;
    /**
     * Used as the descriptor UUID for every notification and indication that is enabled after
     * service discovery.
     */
    public static String CLIENT_CHARACTERISTIC_CONFIG = ""; // Descrittore


    /**
     * Counts record notifications, meaning every notification that is not a 4-byte RACP response.
     * The delegate is given half this count, and values of exactly 500 or 1000 trigger another
     * RACP request.
     */
    int risurice;
    // Caratteristiche
    private BluetoothGattCharacteristic Feature;
    private BluetoothGattCharacteristic Measurement;
    private BluetoothGattCharacteristic MeasurementContext;
    /**
     * Written to request records; its 4-byte indications mark the end of a response and drive the
     * cinquino logic.
     */
    private BluetoothGattCharacteristic RACP;


    // Descrittori
    private BluetoothGattDescriptor descritttoreMeasurement;
    private BluetoothGattDescriptor descritttoreMeasurementContext;
    private BluetoothGattDescriptor descritttoreRACP;

    /**
     * Optional; every call site checks it for null first.
     */
    public MeterDelegateBle delegate;  //Interfaccia x Callback

    /**
     * Step counter for the descriptor-write chain in onDescriptorWrite. Values 1 to 4 each trigger
     * the next step; it is then forced to 7 so that later writes match no step.
     */
    int giro = 0;
    /**
     * When true, a second ketone phase follows the first phase, and the two lists are separated by
     * "]#[" in dataPars.
     */
    boolean ketoni = false;
    /**
     * When true, parsaMarcatori also decodes the second flag byte into byteFlag2, which the valBIN
     * 4 branch reads.
     */
    boolean isMX = false;

    int ric = 0;
    /**
     * Characteristic whose notifications carry the marker flags that parsaMarcatori or
     * parsaLOHIKetoni merge into the pending record.
     */
    private BluetoothGattCharacteristic flagggg;

    /**
     * Only stores its arguments; Bluetooth is not touched until downlaodApexbioBLE runs.
     */
    public BLEApexbioconnector(Context context, boolean ke, boolean isMXLoc) {
        mContext = context;
        ketoni = ke;
        this.isMX = isMXLoc;
    }


    private Handler mHandler;

    /**
     * Runs for every advertisement seen during the scan. Devices without a name, or whose name
     * lacks the prefix, are ignored.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice dev, final int rssi, final byte[] scanRecord) {
                    if (dev != null) {
                        String v = dev.getName();
                        if (v != null && v.startsWith("TorroVia")) {
                            // The first matching device wins; later matches are dropped because
                            // trovato_ble is already true.
                            if (!trovato_ble) {
                                trovato_ble = true;
                                meter = dev;
                                if (delegate != null) {
                                    delegate.MeterFindApex();
                                }
                                // connectGatt and stopLeScan are posted to the main looper. If
                                // downlaodApexbioBLE itself runs on the main thread, its busy-wait
                                // keeps this Runnable from running.
                                mHandler = new Handler(mContext.getMainLooper());
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBluetoothGatt = meter.connectGatt(mContext, false, mGattCallback);
                                        mBluetoothAdapter.stopLeScan(mLeScanCallback);
                                    }
                                });
                            }
                        }
                    } else {
                        Log.d("BTLE", "dev nullo");
                    }

                }
            };

    /**
     * Blocks the caller until the download ends. It returns dataPars: "nodevice" if no device is
     * found within 10 s, or an empty string if setup throws.
     */
    public String downlaodApexbioBLE() {
        //ble
        trovato_ble = false;
        // Per-download state is reset here because the callbacks keep appending to and counting in
        // these fields.
        tornadila = false;
        dataPars = "[\n";
        giro = 0;
        risurice = 0;
        cinquino = 0;
        long tempoinizioprova = System.currentTimeMillis();
        if (delegate != null) {
            delegate.MeterSearchBleApex();
        }
        try {
            Log.d("BTLE", "Dentro BLE driver");
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // If the adapter exists but is off, the user is asked to enable it, no scan starts,
            // and the loop below ends after 10 s with "nodevice". If there is no adapter,
            // stopLeScan below throws and the catch returns "".
            if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                mContext.startActivity(enableBtIntent);
            } else {
                enable = true;
            }

            if (enable) {
                Log.d("BTLE", "parto scan");
                mBluetoothAdapter.startLeScan(mLeScanCallback);
                Log.d("BTLE", "dopo startLeScan");
            } else {
                mScanning = false;
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
        } catch (Exception er) {
            Log.d("BTLE", er.getMessage());
            Log.d("BTLE", "torno err");
            return "";
        }
        Log.d("BTLE", "torno 2222");
        // Spins until tornadila is set by close, a disconnect, the final RACP response, or the
        // timeout. The timeout only applies while no device is found; after a match there is no
        // time limit. Example: nothing found by 10001 ms gives "nodevice".
        while (!tornadila) {
            long tempofine = System.currentTimeMillis();
            long tempofineee = tempofine - tempoinizioprova;
            if (tempofineee > 10000) {
                if (!trovato_ble) {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    dataPars = "nodevice";
                    tornadila = true;
                }
            }
        }
        Log.d("BTLE", "torno 33333");
        // Returns at once when no GATT connection exists, for example after the timeout or a close
        // from a callback.
        close();
        if (delegate != null) {
            delegate.MeterDownloadCompleteble();
        }
        return dataPars;
    }

    /**
     * Calls BluetoothGatt's non-public refresh method through reflection. getMethod throws rather
     * than returning null when the method is absent, so every failure ends in the catch and
     * returns false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh", new Class[0]);
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt, new Object[0])).booleanValue();
                return bool;
            }
        } catch (Exception localException) {
            Log.e("BTLE", "An exception occured while refreshing device" + localException.getMessage());
        }
        return false; //fallo
    }

    /**
     * Stops the scan and releases the connection. Setting tornadila here is what releases the
     * waiting download thread. When mBluetoothGatt is already null it returns early without
     * touching tornadila, and exceptions during teardown are ignored.
     */
    public void close() {
        if (mBluetoothGatt == null) {
            Log.d("BTLE", "gath nuill");
            return;
        } else {
            Log.d("BTLE", "CHIUDOOOOO TUTTOOOOOOOOO: ");
        }
        try {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            mBluetoothGatt.disconnect();
            mBluetoothGatt.close();
            mBluetoothGatt = null;
            tornadila = true;
        } catch (Exception e) {

        }
    }

    private final BluetoothGattCallback mGattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                    // Waits 1.5 s on the callback thread before discovery; an interrupt closes the
                    // connection, though discovery is still started afterwards.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.d("BTLE", "Connected to GATT server.");
                        try {
                            Thread.sleep(1500);
                        } catch (InterruptedException ex) {
                            ex.printStackTrace();
                            close();
                        }

                        if (delegate != null) {
                            delegate.MeterConnectedble();
                        }

                        // Attempts to discover services after successful connection.
                        Log.d("BTLE", "Attempting to start service discovery:");
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        tornadila = true;
                        close();
                        Log.d("BTLE", "Disconnected from GATT server.");
                    }
                }

                @Override
                // New services discovered
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Each characteristic of every service is checked against each prefix. If
                    // several match the same prefix, the last one seen is kept.
                    if (status == BluetoothGatt.GATT_SUCCESS) {

                        List<BluetoothGattService> gattServices = gatt.getServices();

                        for (int i = 0; i < gattServices.size(); i++) {
                            BluetoothGattService service = gattServices.get(i);

                            Log.d("BTLE", "servizoooooo.");
                            // Seleziono le caratteristiche che mi interessano
                            List<BluetoothGattCharacteristic> gattCharacteristics = service.getCharacteristics();
                            for (int j = 0; j < gattCharacteristics.size(); j++) {
                                BluetoothGattCharacteristic gattCharacteristic = gattCharacteristics.get(j);

                                if (gattCharacteristic.getUuid().toString().startsWith("")) {
                                    descritttoreMeasurement = gattCharacteristic
                                            .getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                    Measurement = gattCharacteristic;
                                }
                                if (gattCharacteristic.getUuid().toString().startsWith("")) {
                                    descritttoreMeasurementContext = gattCharacteristic
                                            .getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                    MeasurementContext = gattCharacteristic;
                                }

                                if (gattCharacteristic.getUuid().toString().startsWith(""))
                                    flagggg = gattCharacteristic;

                                if (gattCharacteristic.getUuid().toString().startsWith(""))
                                    Feature = gattCharacteristic;

                                if (gattCharacteristic.getUuid().toString().startsWith("")) {
                                    RACP = gattCharacteristic;
                                    descritttoreRACP = gattCharacteristic
                                            .getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                                }
                            }
                        }

                        //pongo true la notificazione di misurazione
                        gatt.setCharacteristicNotification(Measurement, true);
                        // Abilito la ricezione di dati della caratteristica
                        descritttoreMeasurement.setValue(
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        // Only the Measurement descriptor is written here. The other descriptors
                        // follow one per onDescriptorWrite callback, because Android GATT accepts
                        // one outstanding operation at a time.
                        gatt.writeDescriptor(descritttoreMeasurement);
                    }
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Each completed write advances the chain: 1 enables MeasurementContext, 2
                    // enables RACP indications, 3 enables the flag characteristic, and 4 sends the
                    // first RACP request.
                    giro++;
                    try {
                        // The 1.5 s pause and the waitfordongle call happen on every descriptor
                        // write, including ones after the chain ends.
                        Thread.sleep(1500);
                        if (delegate != null) {
                            delegate.waitfordongle();
                        }
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                        close();
                    }
                    if (giro == 1) {
                        gatt.setCharacteristicNotification(MeasurementContext, true);
                        // Abilito la ricezione di dati della caratteristica
                        descritttoreMeasurementContext.setValue(
                                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descritttoreMeasurementContext);
                    }
                    if (giro == 2) {
                        gatt.setCharacteristicNotification(RACP, true);
                        // Abilito la ricezione di dati della caratteristica
                        descritttoreRACP.setValue(
                                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descritttoreRACP);

                    }
                    if (giro == 3) {    //leggo ora flag
                        gatt.setCharacteristicNotification(flagggg, true);
                        BluetoothGattDescriptor descriptor2 = flagggg.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        descriptor2.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(flagggg.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG)));
                    }
                    if (giro == 4) {
                        // Set to 7 so that any further onDescriptorWrite skips every step and no
                        // second request is sent.
                        giro = 7;
                        byte[] value = new byte[]{};
                        RACP.setValue(value);
                        gatt.writeCharacteristic(RACP);
                    }
                }

                // cinquino below 4 is the first phase, where Measurement and flag notifications
                // build records. At 4 or more, the ketone parsers are used instead.
                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                    Log.d("BTLE", "Rice  : " + Integer.toString(risurice));
                    byte[] data = characteristic.getValue();
                    byte[] valueeeee = new byte[]{};
                    // Builds a log line only; data is left unchanged.
                    if (data != null && data.length > 0) {
                        StringBuilder stringBuilder = new StringBuilder(data.length);
                        for (byte byteChar : data)
                            stringBuilder.append(String.format("", byteChar));
                        Log.d("BTLE", "Rice  : " + stringBuilder.toString());
                    }
                    // Gestisco misurazioni
                    if (cinquino < 4) {
                        // flagghe pairs each measurement with its flag notification. If a second
                        // measurement arrives before any flag, the pending record is first
                        // completed with the zero array uno. Example: measurement A sets flagghe
                        // true, then measurement B finds it true, so A is appended via
                        // parsaMarcatori(uno) before B is parsed.
                        if (characteristic.getUuid() == Measurement.getUuid()) {
                            byte[] uno = new byte[]{0, 0, 0, 0};
                            if (flagghe) {
                                parsaMarcatori(uno);
                                flagghe = false;
                            } else {
                                flagghe = true;
                            }
                            Log.d("BTLE", "Rice  Char ");
                            parsaRISU(data);
                        }
                        // A flag notification completes the record left by the last parsaRISU and
                        // appends it to dataPars.
                        if (characteristic.getUuid() == flagggg.getUuid()) {
                            flagghe = false;
                            Log.d("BTLE", "FLAG  Char ");
                            parsaMarcatori(data);
                        }

                        // A 4-byte RACP indication is a response that ends a request. Any other
                        // notification counts as a record for progress.
                        if (data.length == 4) {
                            if (characteristic.getUuid() == RACP.getUuid()) {

                                // Request sequence: at the first response, cinquino is 0; if
                                // risurice is exactly 500, another request is sent and cinquino
                                // becomes 1. If the next response then sees exactly 1000, one more
                                // is sent and cinquino becomes 2, and the response after that
                                // closes. Any other count ends the first phase.
                                if (cinquino == 2) {
                                    dataPars = dataPars + "]";
                                    close();
                                } else if (cinquino == 0 && risurice == 500) {
                                    valueeeee = new byte[]{};
                                    RACP.setValue(valueeeee);
                                    gatt.writeCharacteristic(RACP);
                                } else if (cinquino == 1 && risurice == 1000) {
                                    valueeeee = new byte[]{};
                                    RACP.setValue(valueeeee);
                                    gatt.writeCharacteristic(RACP);
                                } else {
                                    // Ketone meters jump to cinquino 4, which becomes 5 after the
                                    // increment below. This keeps later notifications in the
                                    // ketone branch and starts a new list after "]#[".
                                    if (ketoni) { //se è un ketometro vado a guardare i marcatori
                                        cinquino = 4;
                                        valueeeee = new byte[]{};
                                        RACP.setValue(valueeeee);
                                        dataPars = dataPars + "]#[";
                                        gatt.writeCharacteristic(RACP);
                                    } else {
                                        dataPars = dataPars + "]";
                                        close();
                                        tornadila = true;
                                    }
                                }
                                // Counts this response for the next decision above.
                                cinquino++;
                                if (ric != 0) {
                                    close();
                                }
                            } else {
                                // Progress reported as half the count: for example, risurice 9
                                // reports 4.
                                if (delegate != null) {
                                    delegate.MeterDownloadedble(risurice / 2);
                                }
                                risurice++;

                            }
                        } else if (data.length != 4) {
                            if (delegate != null) {
                                delegate.MeterDownloadedble(risurice / 2);
                            }
                            risurice++;
                        }
                    } else {
                        // In the ketone phase, the first 4-byte RACP response closes the list and
                        // ends the download. Measurement and flag notifications are parsed by the
                        // ketone-specific methods.
                        if (data.length == 4 && characteristic.getUuid() == RACP.getUuid()) {
                            dataPars = dataPars + "]";
                            close();
                            tornadila = true;
                        } else {
                            if (characteristic.getUuid() == Measurement.getUuid())
                                parsaKeto(data);
                            if (characteristic.getUuid() == flagggg.getUuid())
                                parsaLOHIKetoni(data);
                        }
                    }
                }

                @Override
                public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        byte[] value = characteristic.getValue();
                        String textino = "";
                        for (int i = 0; i < value.length; i++) {
                            textino = textino + Integer.toHexString((unsignedByteToInt(value[i])));
                        }
                    }
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                }
            };

    /**
     * Maps a signed byte to 0..255: for example, -1 becomes 255.
     */
    public int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }

    /**
     * Parses one ketone record from tokens taken by position and read as base 16. Tokens 3-4 hold
     * the year (low byte first), 5-8 hold month, day, hour and minute, and 12-13 hold the value.
     * The record waits in dataParsProvvisorio until parsaLOHIKetoni appends it.
     */
    public void parsaKeto(byte[] data) {
        dataParsProvvisorio = "";
        risuProvvisorio = "";
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("", byteChar));
        String stringByte = stringBuilder.toString();
        String[] stringSplit = new String[stringBuilder.length()];
        stringSplit = stringByte.split(" ");

        String byteFlag = HexToBinary(stringSplit[0]);
        // Low byte first: tokens "E8" and "07" give 7*256+232 = 2024.
        Integer YearInt = Integer.parseInt(stringSplit[4], 16) * 256 + Integer.parseInt(stringSplit[3], 16);
        String str = Integer.toString(YearInt);
        // Keeps the last two digits: 2024 gives "24". A year below 1000 would be too short for
        // this substring.
        String yearSSA = str.substring(2, 4);
        String MonthInt = Integer.toString(Integer.parseInt(stringSplit[5], 16));
        // Pads single digits so every date part is two characters: month 5 becomes "05".
        if (MonthInt.length() == 1)
            MonthInt = "0" + MonthInt;
        String DaytInt = Integer.toString(Integer.parseInt(stringSplit[6], 16));
        if (DaytInt.length() == 1)
            DaytInt = "0" + DaytInt;
        String HourInt = Integer.toString(Integer.parseInt(stringSplit[7], 16));
        if (HourInt.length() == 1)
            HourInt = "0" + HourInt;
        String MinInt = Integer.toString(Integer.parseInt(stringSplit[8], 16));
        if (MinInt.length() == 1)
            MinInt = "0" + MinInt;
        String RisuInt = "";

        // gestione risultato
        Integer risuAtt = Integer.parseInt(stringSplit[13], 16) % 16;
        // Only the low nibble of token 13 is kept, making a 12-bit value. For tokens 13 = "F1" and
        // 12 = "2C", this gives 1*256+44 = 300.
        risuAtt = risuAtt * 256;
        risuAtt = risuAtt + Integer.parseInt(stringSplit[12], 16);
        RisuInt = Integer.toString(risuAtt);
        // mmol/L

        int integer = risuAtt / 10;
        // The value is read in tenths: 300 becomes "30.0" and 57 becomes "5.7".
        int decimal = risuAtt % 10;
        String risuinmmol = integer + "." + decimal;
        risuProvvisorio = risuinmmol;


        dataParsProvvisorio = dataParsProvvisorio + "";
        dataParsProvvisorio = dataParsProvvisorio + "";
        dataParsProvvisorio = dataParsProvvisorio + "mmol/L";
        dataParsProvvisorio = dataParsProvvisorio + "";

        // Date as yyMMdd plus a comma, then HHmm and a newline: for example "240305," followed by
        // "0930\n".
        dataParsProvvisorio = dataParsProvvisorio + yearSSA + MonthInt + DaytInt + ",";
        dataParsProvvisorio = dataParsProvvisorio + HourInt + MinInt + "\n";

    }

    /**
     * Same layout as parsaKeto, except that the unit depends on a flag bit. The record waits in
     * dataParsProvvisorio for parsaMarcatori.
     */
    public void parsaRISU(byte[] data) {
        dataParsProvvisorio = "";
        risuProvvisorio = "";
        StringBuilder stringBuilder = new StringBuilder(data.length);
        for (byte byteChar : data)
            stringBuilder.append(String.format("", byteChar));
        String stringByte = stringBuilder.toString();
        String[] stringSplit = new String[stringBuilder.length()];
        stringSplit = stringByte.split(" ");

        String byteFlag = HexToBinary(stringSplit[0]);
        Integer YearInt = Integer.parseInt(stringSplit[4], 16) * 256 + Integer.parseInt(stringSplit[3], 16);
        String str = Integer.toString(YearInt);
        String yearSSA = str.substring(2, 4);
        String MonthInt = Integer.toString(Integer.parseInt(stringSplit[5], 16));
        if (MonthInt.length() == 1)
            MonthInt = "0" + MonthInt;
        String DaytInt = Integer.toString(Integer.parseInt(stringSplit[6], 16));
        if (DaytInt.length() == 1)
            DaytInt = "0" + DaytInt;
        String HourInt = Integer.toString(Integer.parseInt(stringSplit[7], 16));
        if (HourInt.length() == 1)
            HourInt = "0" + HourInt;
        String MinInt = Integer.toString(Integer.parseInt(stringSplit[8], 16));
        if (MinInt.length() == 1)
            MinInt = "0" + MinInt;
        String RisuInt = "";
        String unita = "";

        // gestione risultato
        Integer risuAtt = Integer.parseInt(stringSplit[13], 16) % 16;
        risuAtt = risuAtt * 256;
        risuAtt = risuAtt + Integer.parseInt(stringSplit[12], 16);
        RisuInt = Integer.toString(risuAtt);
        // Index 5 of the padded binary string is the 0x04 bit. When clear, the raw integer is
        // kept; when set, the value is shown in tenths as mmol/L. Example: flag token "04" gives
        // "00000100", so mmol/L applies.
        if (byteFlag.substring(5, 6).equals("0")) {
            unita = "";
            risuProvvisorio = RisuInt;
        } else {
            // mmol/L
            unita = "mmol/L";
            int integer = risuAtt / 10;
            int decimal = risuAtt % 10;
            String risuinmmol = integer + "." + decimal;
            risuProvvisorio = risuinmmol;
        }

        dataParsProvvisorio = dataParsProvvisorio + "";
        dataParsProvvisorio = dataParsProvvisorio + "";
        dataParsProvvisorio = dataParsProvvisorio + unita;
        dataParsProvvisorio = dataParsProvvisorio + "";

        dataParsProvvisorio = dataParsProvvisorio + yearSSA + MonthInt + DaytInt + ",";
        dataParsProvvisorio = dataParsProvvisorio + HourInt + MinInt + "\n";
    }

    /**
     * Only the first byte of data is formatted, because flag turns true after the first loop pass.
     * Bits 0x80 and 0x40 overwrite risuProvvisorio. The 3-bit field 0x38 selects a marker of "01"
     * or "02"; any value from 3 to 7 leaves "00".
     */
    public void parsaLOHIKetoni(byte[] data) {
        String zerozero = "00"; //0
        StringBuilder stringBuilder = new StringBuilder(data.length);
        boolean flag = false;
        for (byte byteChar : data) {
            if (!flag) {
                stringBuilder.append(String.format("", byteChar));
                flag = true;
            }
        }
        String stringByte = stringBuilder.toString().trim();
        String byteFlag = HexToBinary(stringByte);
        if (byteFlag.substring(0, 1).equals("1")) {
            risuProvvisorio = "";
        }
        if (byteFlag.substring(1, 2).equals("1")) {
            risuProvvisorio = "";
        }
        String stringBIN = byteFlag.substring(2, 5);
        // Example: flag "08" gives "00001000", so indexes 2-4 hold "001", valBIN is 1 and the
        // marker is "01".
        Integer valBIN = Integer.parseInt(stringBIN, 2);
        if (valBIN == 0) {
            zerozero = "00";
        } else if (valBIN == 1) {
            zerozero = "01";
        } else if (valBIN == 2) {
            zerozero = "02";
        }

        // Fills any RR and FF placeholders in the pending record, then appends it.
        // dataParsProvvisorio is not cleared, so a second call would append it again.
        dataParsProvvisorio = dataParsProvvisorio.replace("RR", risuProvvisorio);

        dataParsProvvisorio = dataParsProvvisorio.replace("FF", zerozero);
        dataPars = dataPars + dataParsProvvisorio;

    }

    /**
     * The first flag byte is decoded, plus the second one when isMX is set. The low three bits
     * (indexes 5-7) select a category from 0 to 4, and each category sets a two-digit marker and
     * may overwrite the value. Category values 5 to 7 leave the marker empty.
     */
    public void parsaMarcatori(byte[] data) {

        String zerozero = "";
        StringBuilder stringBuilder = new StringBuilder(data.length);
        StringBuilder stringBuilder1 = new StringBuilder((data.length));
        boolean flag = false;
        // Acts on the first pass only. When isMX is set it also reads data[1], so the array needs
        // at least two bytes.
        for (byte byteChar : data) {
            if (!flag) {
                stringBuilder.append(String.format("", byteChar));
                if (isMX) {
                    stringBuilder1.append(String.format("", data[1]));
                }
                flag = true;
            }

        }
        String stringByte = stringBuilder.toString().trim();
        String stringBy1 = "";
        if (isMX) {
            stringBy1 = stringBuilder1.toString().trim();
            Log.d("BTLE", stringBy1 + "");
        }

        String byteFlag = HexToBinary(stringByte);
        String byteFlag2 = "";
        if (isMX) {
            byteFlag2 = HexToBinary(stringBy1);
        }

        String stringBIN = byteFlag.substring(5, 8);
        Integer valBIN = Integer.parseInt(stringBIN, 2);
        if (valBIN == 0) {
            // Category 0 marks "06" when the 0x08 bit is set, else "00": for example, flag "08"
            // gives "06".
            if (byteFlag.substring(4, 5).equals("1")) {
                zerozero = "06"; //6
            } else {
                zerozero = "00";  //0
            }
        } else if (valBIN == 1) {
            if (byteFlag.substring(0, 1).equals("1")) {
                risuProvvisorio = "";
            }
            if (byteFlag.substring(1, 2).equals("1")) {
                risuProvvisorio = "";
            }
            // Indexes 2-4 (mask 0x38) pick markers "00" to "05". Example: flag "09" is "00001001",
            // so the category is 1, indexes 2-4 hold "001" and the marker is "01".
            String stringBIN2 = byteFlag.substring(2, 5);
            Integer valBIN2 = Integer.parseInt(stringBIN2, 2);
            if (valBIN2 == 0) {
                zerozero = "00";
            } else if (valBIN2 == 1) {
                zerozero = "01";
            } else if (valBIN2 == 2) {
                zerozero = "02";
                dataParsProvvisorio = dataParsProvvisorio.replace("", "");
            } else if (valBIN2 == 3) {
                zerozero = "03";
            } else if (valBIN2 == 4) {
                zerozero = "04";
            } else if (valBIN2 == 5) {
                zerozero = "05";
            }
        } else if (valBIN == 2) {
            // Indexes 1-4 (mask 0x78) are matched as a four-character pattern: "1011" gives "11".
            // Patterns not listed leave the marker empty.
            String bitflag = byteFlag.substring(1, 5);
            // This check only controls diagnostic logging.
            if ((dataParsProvvisorio.indexOf("1730") != -1 && dataParsProvvisorio.indexOf("") != -1) || (dataParsProvvisorio.indexOf("0910") != -1 && dataParsProvvisorio.indexOf("") != -1)) {
                Log.d("BTLE2", "byteSTR>>>> " + stringByte);
                Log.d("BTLE2", "byteBin>>>> " + byteFlag);
                Log.d("BTLE2", "flagbin>>>> " + bitflag);
            }
            if (bitflag.equals("1101")) {
                zerozero = "13";
            } else if (bitflag.equals("1011")) {
                zerozero = "11";
            } else if (bitflag.equals("1001")) {
                zerozero = "09";
            } else if (bitflag.equals("1010")) {
                zerozero = "10";
            } else if (bitflag.equals("1100")) {
                zerozero = "12";
            } else if (bitflag.equals("0011")) {
                zerozero = "03";
            } else if (bitflag.equals("0101")) {
                zerozero = "05";
            } else if (bitflag.equals("1000")) {
                zerozero = "08";
            } else if (bitflag.equals("0100")) {
                zerozero = "04";
            } else if (bitflag.equals("0010")) {
                zerozero = "02";
            } else if (bitflag.equals("0001")) {
                zerozero = "01";
            } else if (bitflag.equals("0000")) {
                zerozero = "00";
            }
            if (risuProvvisorio.equals("3151")) {
                risuProvvisorio = "";
            }
            if (risuProvvisorio.equals("2121")) {
                risuProvvisorio = "";
            }

        } else if (valBIN == 3) {
            Log.d("BTLE22", "byteBin>>>> " + byteFlag);
            Log.d("BTLE22", "byteSTR>>>> " + stringByte);
            zerozero = "00";
            // Category 3 always marks "00". Bits 0x10 and 0x08 overwrite the value.
            if (byteFlag.substring(3, 4).equals("1")) {
                risuProvvisorio = "";
            }
            if ((byteFlag.substring(2, 3).equals("1")) || (byteFlag.substring(1, 2).equals("1"))) {
                dataParsProvvisorio = dataParsProvvisorio.replace("", "");
            }
            if (byteFlag.substring(4, 5).equals("1")) {
                risuProvvisorio = "";
            }

        } else if (valBIN == 4) {
            // Markers from the second byte, checked in priority order: 0x20 gives "05", then 0x02
            // gives "04", then 0x01 gives "03". byteFlag2 is only filled when isMX is set.
            if (byteFlag2.substring(2, 3).equals("1")) {
                zerozero = "05";
            } else if (byteFlag2.substring(6, 7).equals("1")) {
                zerozero = "04";
            } else if (byteFlag2.substring(7, 8).equals("1")) {
                zerozero = "03";
            }
            if (byteFlag.substring(3, 4).equals("1")) {
                risuProvvisorio = "";
            }
            if (byteFlag.substring(4, 5).equals("1")) {
                risuProvvisorio = "";
            }
            // If bit 0x40 or 0x20 is set, the pending record is emptied, so nothing is appended
            // for it.
            if ((byteFlag.substring(1, 2).equals("1")) || (byteFlag.substring(2, 3).equals("1"))) {
                dataParsProvvisorio = "";
            }

        }
        // Placeholders are filled and the record is appended. The marker may be empty when no
        // branch set it.
        dataParsProvvisorio = dataParsProvvisorio.replace("FF", zerozero);
        dataParsProvvisorio = dataParsProvvisorio.replace("RR", risuProvvisorio);
        Log.d("BTLE", "LINEA >>>> " + dataParsProvvisorio);

        dataPars = dataPars + dataParsProvvisorio;

    }

    /**
     * Left-pads to eight digits so that index 0 is always the 0x80 bit. For example, "5" becomes
     * "101" and then "00000101". Invalid hex throws NumberFormatException.
     */
    public String HexToBinary(String myHexa) {
        String binary = (Integer.toBinaryString(Integer.parseInt(myHexa, 16)));
        while (binary.length() < 8)
            binary = "0" + binary;
        return binary;
    }

    /**
     * Counts RACP responses. Values 0 to 2 belong to the first phase, and 4 or more mean the
     * ketone phase.
     */
    int cinquino = 0;

    /**
     * volatile because the callback threads write it while the download thread spins reading it;
     * without it, the loop might never see the change.
     */
    volatile boolean tornadila = false;
    /**
     * Output buffer. It starts as "[\n", each list is closed with "]", and lists are separated by
     * "]#[" in ketone mode. On timeout it is replaced by "nodevice".
     */
    String dataPars = "[\n";
    /**
     * The record parsed from the last measurement, held until its flags are merged and it is
     * appended.
     */
    String dataParsProvvisorio = "";
    /**
     * The formatted value that replaces the RR placeholder, or is overwritten by flag bits.
     */
    String risuProvvisorio = "";
    /**
     * True while a parsed measurement is still waiting for its flag notification.
     */
    boolean flagghe;

}
