// Stand-in for the ZCS NFC meter driver (a device, not served by any registry): the meters the stand-in driver can reach,
// by the id of their NFC tag (Tag.getId()), since no real tag can be read under test. Each holds what its tag tells the
// driver: serial (barcode), tag kind, whether the tag is readable, byte 37 of the tag, and the glucose and ketone readings
// in memory, the first at index 1.
package it.zcs.nfc;

import android.nfc.Tag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class NfcMeter {

    public enum Kind {
        /** The older tag, read by ricevi/riceviKetoni. */
        CLASSIC,
        /** A newer ST tag, read by riceviST/riceviKetoniST. */
        ST,
        /** A newer ST tag of the iOS kind: no readability check, no byte 37. */
        ST_IOS
    }

    /** One reading: value as the meter shows it ("LO" and "HI" too), unit, marker bits, time. */
    static final class Reading {
        final String value;
        final String unit;
        final int markers;
        final long time;

        Reading(String value, String unit, int markers, long time) {
            this.value = value;
            this.unit = unit;
            this.markers = markers;
            this.time = time;
        }
    }

    private static final Map<String, NfcMeter> METERS = new ConcurrentHashMap<>();

    final String serial;
    final Kind kind;
    volatile boolean readable = true;
    volatile byte byte37;
    final List<Reading> glucose = Collections.synchronizedList(new ArrayList<Reading>());
    final List<Reading> ketones = Collections.synchronizedList(new ArrayList<Reading>());

    public NfcMeter(String serial, Kind kind) {
        this.serial = serial;
        this.kind = kind;
    }

    /** Puts the meter behind the tag with that id, in place of any other. */
    public static NfcMeter register(byte[] tagId, NfcMeter meter) {
        METERS.put(key(tagId), meter);
        return meter;
    }

    public static void unregisterAll() {
        METERS.clear();
    }

    /** An ST tag that fails the readability check reads as lost. */
    public NfcMeter setReadable(boolean readable) {
        this.readable = readable;
        return this;
    }

    /** markers: 1 check, 2 before a meal, 4 after a meal, 8 exercise, added up. */
    public NfcMeter addGlucose(String value, String unit, int markers, long time) {
        glucose.add(new Reading(value, unit, markers, time));
        return this;
    }

    /** In mmol/L. */
    public NfcMeter addKetone(String value, long time) {
        ketones.add(new Reading(value, "mmol/L", 0, time));
        return this;
    }

    /** What was last written to byte 37 of the tag (0xaa while the app reads it, 0x55 after). */
    public byte getByte37() {
        return byte37;
    }

    /** The meter behind the tag, or null: a lost tag. */
    static NfcMeter of(Tag tag) {
        return tag == null || tag.getId() == null ? null : METERS.get(key(tag.getId()));
    }

    private static String key(byte[] tagId) {
        StringBuilder s = new StringBuilder();
        for (byte b : tagId) {
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
