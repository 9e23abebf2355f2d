// Stands in for the NFC tag of a meter that TabMenuActivity reads through the NFC driver (meters
// 8, 9, 11 and 13 with NFC chosen). The tag has its own id; the driver stand-in reaches the meter
// behind it (it.zcs.nfc.NfcMeter: serial, tag kind and readings) by that id. touch() gives what
// the phone's NFC service hands the activity in the foreground when the tag comes near.
package meters;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import it.zcs.nfc.NfcMeter;

public class AeroNfcTag {

    private final byte[] id;
    public final NfcMeter meter;

    public AeroNfcTag(byte[] id, String serial, NfcMeter.Kind kind) {
        this.id = id.clone();
        this.meter = NfcMeter.register(id, new NfcMeter(serial, kind));
    }

    /** The intent of a tag discovered while the activity holds the foreground dispatch. */
    public Intent touch() {
        Tag tag = Tag.createMockTag(id, new int[]{TagTechnology.NFC_V}, new Bundle[]{new Bundle()}, 0L);
        return new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, id.clone());
    }
}
