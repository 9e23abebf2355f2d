// Stand-in for the ZCS NFC meter driver (a device, not served by any registry): pairs with a glucose meter through its NFC
// tag and downloads its readings, here from the stand-in meters of NfcMeter. A tag with no meter behind it is a lost tag.
package it.zcs.nfc;

import android.nfc.Tag;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NFCdriver {

    /** The barcode given for a tag that cannot be read. */
    private static final String LOST = "lost";

    /** Told of each step of a download, on the caller's thread. */
    public interface MeterDelegate {
        void MeterConnected();

        void MeterDownload();

        /**
         * One glucose reading as "Glu,value,unit,markers,yyMMdd,HHmm"; returns whether it was new
         * to the app.
         */
        boolean SaveResult(String value);

        /** items: glucose readings handed over so far in this download. */
        void MeterDownloaded(int items);

        /** The index the next glucose download starts from: one past the last reading handed over. */
        void LastIndexDownloadedCorrectly(int lastkey);

        /** One ketone reading as "Ket,value,mmol/L,00,yyMMdd,HHmm"; returns whether it was new to the app. */
        boolean SaveResultKetone(String value);

        void MeterDownloadedKeto(int items);

        void LastIndexDownloadedCorrectlyKetoni(int lastkeyKetoni);

        void MeterDownloadComplete();
    }

    public MeterDelegate delegate;

    public boolean isNewTagST(Tag tag) {
        NfcMeter meter = NfcMeter.of(tag);
        return meter != null && meter.kind != NfcMeter.Kind.CLASSIC;
    }

    public boolean isNewTagSTiOS(Tag tag) {
        NfcMeter meter = NfcMeter.of(tag);
        return meter != null && meter.kind == NfcMeter.Kind.ST_IOS;
    }

    public boolean checkIsReadable(Tag tag) {
        NfcMeter meter = NfcMeter.of(tag);
        return meter != null && meter.readable;
    }

    /** The meter's serial, or "lost". */
    public String barcodePairing(Tag tag) {
        NfcMeter meter = meterOfKind(tag, false);
        return meter != null ? meter.serial : LOST;
    }

    public String barcodePairingST(Tag tag) {
        NfcMeter meter = meterOfKind(tag, true);
        return meter != null ? meter.serial : LOST;
    }

    /** Writes byte 37 of an ST tag (not of the iOS kind); false when it cannot. */
    public boolean setByte37isReadable(Tag tag, byte value) {
        NfcMeter meter = NfcMeter.of(tag);
        if (meter == null || meter.kind != NfcMeter.Kind.ST) {
            return false;
        }
        meter.byte37 = value;
        return true;
    }

    /**
     * Downloads the glucose readings from index fromIndex (1 = the first) on. The last three
     * arguments are options the app passes as null; the stand-in takes none.
     */
    public void ricevi(Tag tag, int fromIndex, Object option1, Object option2, Object option3) {
        download(meterOfKind(tag, false), fromIndex, false);
    }

    public void riceviST(Tag tag, int fromIndex, Object option1, Object option2, Object option3) {
        download(meterOfKind(tag, true), fromIndex, false);
    }

    public void riceviKetoni(Tag tag, int fromIndex) {
        download(meterOfKind(tag, false), fromIndex, true);
    }

    public void riceviKetoniST(Tag tag, int fromIndex) {
        download(meterOfKind(tag, true), fromIndex, true);
    }

    /** The meter behind the tag if its tag is of the kind asked for (ST or not), else null. */
    private static NfcMeter meterOfKind(Tag tag, boolean st) {
        NfcMeter meter = NfcMeter.of(tag);
        return meter != null && (meter.kind != NfcMeter.Kind.CLASSIC) == st ? meter : null;
    }

    /** A lost tag downloads nothing and reports nothing. */
    private void download(NfcMeter meter, int fromIndex, boolean ketones) {
        if (meter == null) {
            return;
        }
        delegate.MeterConnected();
        delegate.MeterDownload();
        List<NfcMeter.Reading> readings = ketones ? meter.ketones : meter.glucose;
        int next = Math.max(fromIndex, 1);
        int items = 0;
        for (; next <= readings.size(); next++) {
            NfcMeter.Reading r = readings.get(next - 1);
            // The delegate's answer only says whether the reading was new, so the download goes on either way.
            if (ketones) {
                delegate.SaveResultKetone(record("Ket", r, "00"));
                delegate.MeterDownloadedKeto(++items);
            } else {
                delegate.SaveResult(record("Glu", r, Integer.toString(r.markers)));
                delegate.MeterDownloaded(++items);
            }
        }
        if (ketones) {
            delegate.LastIndexDownloadedCorrectlyKetoni(next);
        } else {
            delegate.LastIndexDownloadedCorrectly(next);
        }
        delegate.MeterDownloadComplete();
    }

    private static String record(String type, NfcMeter.Reading r, String flag) {
        Date time = new Date(r.time);
        return type + "," + r.value + "," + r.unit + "," + flag + ","
                + new SimpleDateFormat("yyMMdd", Locale.US).format(time) + ","
                + new SimpleDateFormat("HHmm", Locale.US).format(time);
    }
}
