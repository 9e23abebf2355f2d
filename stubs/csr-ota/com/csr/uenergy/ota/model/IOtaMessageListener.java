// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): what the update
// manager reports to the app, as the device answers.
package com.csr.uenergy.ota.model;

public interface IOtaMessageListener {

    /** A connection state of android.bluetooth.BluetoothProfile (STATE_CONNECTED, ...). */
    void onConnectionStateUpdate(int connectionState);

    void onBondStateUpdate(int state);

    void onOtaStateUpdate(State.OtaState otaState);

    void onApplicationVersionUpdate(String appVersion);

    /** The application on the device offers an OTA update (enableOTAMode then reboots it into its bootloader). */
    void onOtauEnabled(boolean result);

    /** 1: ready, 15: in progress, 4: completed, 6: aborted. */
    void onOtaTransferControlStatus(short status);

    void onBootloaderVersionUpdate(String bootloaderVersion);

    void onSoftwareVersionUpdate(String softwareVersion);

    void onCsrOtaVersionUpdate(String otaVersion);

    /** The value of the CS key that State.getReadCsBlockState() names. */
    void onCsBlockData(byte[] value);

    void onBtAddressUpdate(String btAddress);

    void onCrystalTrimUpdate(int crystalTrim);

    void onIdentityRootUpdate(String identityRoot);

    void onEncryptionRootUpdate(String encryptionRoot);

    void onOtaProgressUpdate(int percentage, int transferredBytes, int imageSize);

    /** A failure, by step: 6 enable OTA, 7 write to target, 8 transfer control notification, 12 set application id. */
    void onOtaMessageUpdate(int message);
}
