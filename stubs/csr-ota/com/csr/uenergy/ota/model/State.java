// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): the update's
// states, and which CS key block the next read fetches.
package com.csr.uenergy.ota.model;

public class State {

    public enum OtaState {
        IDLE, APPLICATION_CONNECTED, BOOTLOADER_CONNECTED, TRANSFERRING, COMPLETED, ABORTED
    }

    /** The CS key blocks read before an update, in reading order. */
    public enum ReadCsBlockState {
        READ_CS_BLOCK_BUILD_ID(0),
        READ_CS_BLOCK_BT_ADDRESS(1),
        READ_CS_BLOCK_XLST(2),
        READ_CS_BLOCK_IDENTITY_ROOT(17),
        READ_CS_BLOCK_ENCRYPTION_ROOT(18);

        private final int keyId;

        ReadCsBlockState(int keyId) {
            this.keyId = keyId;
        }

        /** The id of the CS key this block holds. */
        public int valueOf() {
            return keyId;
        }

        /** The block read after this one; null after the last. */
        ReadCsBlockState next() {
            int n = ordinal() + 1;
            return n < values().length ? values()[n] : null;
        }
    }

    private static volatile ReadCsBlockState readCsBlockState;

    /** null once every block has been read. */
    public static ReadCsBlockState getReadCsBlockState() {
        return readCsBlockState;
    }

    static void setReadCsBlockState(ReadCsBlockState state) {
        readCsBlockState = state;
    }
}
