// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): drives an
// over-the-air update of a Bluetooth device, here a stand-in device answering on the main thread as its GATT replies would.
//
// The stand-in device: connected, its application offers the update (onOtauEnabled); enableOTAMode reboots it into its
// bootloader, which reports transfer control "ready" (1). There it answers version reads (OTA version 6), the CS key block
// reads (build id 12; its Bluetooth address is the address of the BluetoothDevice it was reached by), takes the image in
// 20-byte chunks, reports progress after each and "completed" (4) after the last. Transfer control changes after "ready"
// are notifications, sent once registerBootloaderTransferControlNotifiocation has been called.
//
// Image layout (setImageData), little-endian: bytes 0-1 the CS block's offset in the image, 2-3 its length in bytes, and
// the last two bytes a CRC-16/CCITT (polynomial 0x1021, initial value 0xFFFF) of all the bytes before them. A CS key's
// offset and length (CskeyItem, from the CS key database) count 16-bit words from the start of the CS block.
package com.csr.uenergy.ota.model;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class OtaUpdateManager {

    /** A user key configuration on storage, used instead of the one bundled with the app when present. */
    public static final String USER_KEYS_CONFIGURATION =
            new File(Environment.getExternalStorageDirectory(), "userkey.txt").getPath();

    // Transfer control states, as onOtaTransferControlStatus reports them.
    private static final short TRANSFER_READY = 1;
    private static final short TRANSFER_COMPLETED = 4;
    private static final short TRANSFER_ABORTED = 6;
    private static final short TRANSFER_IN_PROGRESS = 15;

    // Failures, as onOtaMessageUpdate reports them.
    private static final int ERROR_ENABLE_OTA = 6;
    private static final int ERROR_WRITE_TO_TARGET = 7;
    private static final int ERROR_TRANSFER_CONTROL_NOTIFICATION = 8;
    private static final int ERROR_SET_APPLICATION_ID = 12;

    // The stand-in device.
    private static final String APPLICATION_VERSION = "2.1";
    private static final String BOOTLOADER_VERSION = "3";
    private static final String BOOTLOADER_SOFTWARE_VERSION = "1.4";
    private static final String OTA_VERSION = "6";
    private static final int BUILD_ID = 12;
    private static final int CRYSTAL_TRIM = 0x0023;
    private static final byte[] IDENTITY_ROOT = {
            0x3c, 0x19, 0x5a, 0x07, 0x6e, 0x21, 0x44, 0x0b, 0x72, 0x15, 0x28, 0x63, 0x0d, 0x4f, 0x31, 0x56};
    private static final byte[] ENCRYPTION_ROOT = {
            0x11, 0x6b, 0x02, 0x5d, 0x47, 0x38, 0x7a, 0x1e, 0x09, 0x64, 0x53, 0x2c, 0x70, 0x06, 0x3f, 0x48};
    private static final int CHUNK_SIZE = 20;

    private static OtaUpdateManager instance;

    private final Handler handler;
    private IOtaMessageListener listener;
    private byte[] deviceAddress;
    private State.OtaState otaState = State.OtaState.IDLE;
    private boolean notifications;
    private int pendingBootloaderKey = -1;
    private ArrayList<CskeyItem> cskeyList;
    private final ArrayList<CskeyItem> mergedCskeys = new ArrayList<>();
    private byte[] image;
    private int sent;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    private OtaUpdateManager(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    public static void initialize(Context context) {
        instance = new OtaUpdateManager(context);
    }

    public static OtaUpdateManager getInstance() {
        return instance;
    }

    /** With validation on, the device asks the host to prove itself: the stand-in device accepts any host. */
    public void setHostValidation(boolean validate) {
    }

    public synchronized void connect(BluetoothDevice device, IOtaMessageListener otaListener) {
        listener = otaListener;
        deviceAddress = addressBytes(device.getAddress());
        otaState = State.OtaState.IDLE;
        notifications = false;
        pendingBootloaderKey = -1;
        State.setReadCsBlockState(State.ReadCsBlockState.READ_CS_BLOCK_BUILD_ID);
        mergedCskeys.clear();
        image = null;
        received.reset();
        post(new Runnable() {
            public void run() {
                listener.onConnectionStateUpdate(BluetoothProfile.STATE_CONNECTED);
                listener.onBondStateUpdate(BluetoothDevice.BOND_NONE);
                setState(State.OtaState.APPLICATION_CONNECTED);
                listener.onApplicationVersionUpdate(APPLICATION_VERSION);
                listener.onOtauEnabled(true);
            }
        });
    }

    /** Reboots the device from its application into its bootloader. */
    public void enableOTAMode() {
        if (otaState != State.OtaState.APPLICATION_CONNECTED) {
            fail(ERROR_ENABLE_OTA);
            return;
        }
        post(new Runnable() {
            public void run() {
                listener.onConnectionStateUpdate(BluetoothProfile.STATE_DISCONNECTED);
                listener.onConnectionStateUpdate(BluetoothProfile.STATE_CONNECTED);
                setState(State.OtaState.BOOTLOADER_CONNECTED);
                listener.onOtaTransferControlStatus(TRANSFER_READY);
            }
        });
    }

    public void registerBootloaderTransferControlNotifiocation() {
        if (!inBootloader()) {
            fail(ERROR_TRANSFER_CONTROL_NOTIFICATION);
            return;
        }
        notifications = true;
    }

    /** The stand-in device's bootloader has a software version to read. */
    public boolean getBootloaderSoftwareVersionSupported() {
        return true;
    }

    public void readBootloadVersion() {
        post(new Runnable() {
            public void run() {
                listener.onBootloaderVersionUpdate(BOOTLOADER_VERSION);
            }
        });
    }

    public void readBootloaderSoftwareVersion() {
        post(new Runnable() {
            public void run() {
                listener.onSoftwareVersionUpdate(BOOTLOADER_SOFTWARE_VERSION);
            }
        });
    }

    public void readCsrOtaVersion() {
        post(new Runnable() {
            public void run() {
                listener.onCsrOtaVersionUpdate(OTA_VERSION);
            }
        });
    }

    /** Devices of OTA version 4 or less give their CS keys through the bootloader, later ones through CS block reads. */
    public boolean getReadCskeyFromBootloader() {
        return Integer.parseInt(OTA_VERSION) <= 4;
    }

    /** Asks the bootloader for a CS key (command: the request's number); readDataTransferCharacteristic then gives it. */
    public void readCSKeysFromBootloaderService(int command, int keyId) {
        pendingBootloaderKey = keyId;
    }

    public void readDataTransferCharacteristic() {
        final int keyId = pendingBootloaderKey;
        pendingBootloaderKey = -1;
        if (keyId < 0) {
            return;
        }
        final byte[] value = csKey(keyId);
        post(new Runnable() {
            public void run() {
                if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_BT_ADDRESS.valueOf()) {
                    StringBuilder address = new StringBuilder();
                    for (int i = value.length - 1; i >= 0; i--) {
                        address.append(String.format("%02X", value[i])).append(i > 0 ? ":" : "");
                    }
                    listener.onBtAddressUpdate(address.toString());
                } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_XLST.valueOf()) {
                    listener.onCrystalTrimUpdate(CRYSTAL_TRIM);
                } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_IDENTITY_ROOT.valueOf()) {
                    listener.onIdentityRootUpdate(hex(value));
                } else if (keyId == State.ReadCsBlockState.READ_CS_BLOCK_ENCRYPTION_ROOT.valueOf()) {
                    listener.onEncryptionRootUpdate(hex(value));
                }
            }
        });
    }

    /** Reads the block State.getReadCsBlockState() names; nothing once all have been read. */
    public void readNextCsBlock() {
        State.ReadCsBlockState block = State.getReadCsBlockState();
        if (block == null) {
            return;
        }
        final byte[] value = csKey(block.valueOf());
        post(new Runnable() {
            public void run() {
                listener.onCsBlockData(value);
            }
        });
    }

    public void setNextReadCsBlockState() {
        State.ReadCsBlockState block = State.getReadCsBlockState();
        State.setReadCsBlockState(block == null ? null : block.next());
    }

    public synchronized void setCskeyList(ArrayList<CskeyItem> list) {
        cskeyList = list;
    }

    public synchronized ArrayList<CskeyItem> getCskeyList() {
        return cskeyList;
    }

    /** A CS key, with the value read from the device, to write into the image. */
    public synchronized void addMergedCskeyItem(CskeyItem item) {
        mergedCskeys.add(item);
    }

    /** The application the bootloader starts after the update, 1 or 2: the stand-in device has one, whichever is set. */
    public void setApplicationOnChip(int id) {
        if (!inBootloader() || (id != 1 && id != 2)) {
            fail(ERROR_SET_APPLICATION_ID);
        }
    }

    public void setTransferControlInProgress() {
        notifyTransferControl(TRANSFER_IN_PROGRESS);
    }

    /**
     * Takes the image to send with the merged CS keys written into its CS block. False when the
     * device is not yet identified (no address or crystal trim read), the image is not valid (see
     * the layout above) or a key does not fit its CS block. The key values come from the merged
     * items; the roots are carried by them.
     */
    public synchronized boolean setImageData(byte[] data, String btAddress, int crystalTrim, String identityRoot,
                                             String encryptionRoot) {
        if (data == null || btAddress == null || crystalTrim < 0 || data.length < 6) {
            return false;
        }
        int crcAt = data.length - 2;
        int csOffset = u16(data, 0);
        int csLength = u16(data, 2);
        if (csOffset < 4 || csOffset + csLength > crcAt || u16(data, crcAt) != crc16(data, crcAt)) {
            return false;
        }
        byte[] merged = Arrays.copyOf(data, data.length);
        for (CskeyItem key : mergedCskeys) {
            int at = key.offset * 2;
            if (at + key.value.length > csLength) {
                return false;
            }
            System.arraycopy(key.value, 0, merged, csOffset + at, key.value.length);
        }
        int crc = crc16(merged, crcAt);
        merged[crcAt] = (byte) crc;
        merged[crcAt + 1] = (byte) (crc >> 8);
        image = merged;
        sent = 0;
        received.reset();
        return true;
    }

    /** Sends the next chunk; the device's acknowledgement sends the one after, until the image is through. */
    public synchronized void sendNextImageChunk() {
        if (image == null || !inBootloader()) {
            fail(ERROR_WRITE_TO_TARGET);
            return;
        }
        if (otaState != State.OtaState.TRANSFERRING) {
            setState(State.OtaState.TRANSFERRING);
        }
        int n = Math.min(CHUNK_SIZE, image.length - sent);
        received.write(image, sent, n);
        sent += n;
        final int done = sent;
        final int size = image.length;
        post(new Runnable() {
            public void run() {
                if (otaState != State.OtaState.TRANSFERRING) {
                    return;
                }
                listener.onOtaProgressUpdate(done * 100 / size, done, size);
                if (done < size) {
                    sendNextImageChunk();
                } else {
                    setState(State.OtaState.COMPLETED);
                    notifyTransferControl(TRANSFER_COMPLETED);
                }
            }
        });
    }

    public void cancelDownload() {
        if (otaState == State.OtaState.TRANSFERRING) {
            setState(State.OtaState.ABORTED);
            notifyTransferControl(TRANSFER_ABORTED);
        }
    }

    /** The image bytes the device has received so far. */
    public synchronized byte[] getImageReceivedByDevice() {
        return received.toByteArray();
    }

    private boolean inBootloader() {
        return otaState == State.OtaState.BOOTLOADER_CONNECTED || otaState == State.OtaState.TRANSFERRING;
    }

    /** The stand-in device's CS key of that id. */
    private byte[] csKey(int keyId) {
        switch (keyId) {
            case 0:
                return new byte[]{(byte) BUILD_ID, (byte) (BUILD_ID >> 8)};
            case 1:
                return deviceAddress.clone();
            case 2:
                return new byte[]{(byte) CRYSTAL_TRIM, (byte) (CRYSTAL_TRIM >> 8)};
            case 17:
                return IDENTITY_ROOT.clone();
            case 18:
                return ENCRYPTION_ROOT.clone();
            default:
                return new byte[0];
        }
    }

    private void setState(State.OtaState state) {
        otaState = state;
        listener.onOtaStateUpdate(state);
    }

    private void notifyTransferControl(final short status) {
        if (!notifications) {
            return;
        }
        post(new Runnable() {
            public void run() {
                listener.onOtaTransferControlStatus(status);
            }
        });
    }

    private void fail(final int message) {
        post(new Runnable() {
            public void run() {
                listener.onOtaMessageUpdate(message);
            }
        });
    }

    private void post(Runnable step) {
        handler.post(step);
    }

    /** "00:11:22:33:44:55" as the device keeps it: least significant byte first. */
    private static byte[] addressBytes(String address) {
        String[] parts = address.split(":");
        byte[] bytes = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            bytes[parts.length - 1 - i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int crc16(byte[] b, int length) {
        int crc = 0xffff;
        for (int i = 0; i < length; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }
}
