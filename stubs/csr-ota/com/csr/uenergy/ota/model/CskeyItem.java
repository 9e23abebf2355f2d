// Stand-in for the CSR uEnergy OTA update library (a device's update protocol, not served by any registry): one CS key of a
// firmware build, where it sits in the image's CS block and, once read from the device, its value.
package com.csr.uenergy.ota.model;

public class CskeyItem {

    public final String name;
    public final int id;
    /** In 16-bit words from the start of the CS block. */
    public final int offset;
    /** In 16-bit words. */
    public final int length;
    public final byte[] value;

    public CskeyItem(String name, int id, int offset, int length) {
        this.name = name;
        this.id = id;
        this.offset = offset;
        this.length = length;
        this.value = new byte[length * 2];
    }
}
