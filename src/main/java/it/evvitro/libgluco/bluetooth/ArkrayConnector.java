/*
 * Downloads stored records from a meter over the inherited in, out and sock streams and returns
 * them as text lines between "[" and "]". downloadData runs three handshakes through send, which
 * repeats one control character until the awaited reply comes back. It then asks for records by
 * increasing hex index until the meter answers NAK. Each reply line is cut to its payload by
 * getData and decoded by parseData from two-character fields at the fixed offsets below, and
 * delegate, when set, hears of the start, of each record and of the end.
 */
package it.evvitro.libgluco.bluetooth;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ArkrayConnector extends MeterConnector {

    // number of request attempts made by send()
    private int counter;

    /*** BLUETOOTH ***/
    private final char ENQ = 0x05;
    private final char ACK = 0x06;
    private final char NAK = 0x15;
    private final char EOT = 0x04;
    private final char LF = 0x0a;
    private final char x92 = 0x92;

    // REQUEST
    private final String READ = "R|";
    private final String NEXT_LINE = "N|";

    // CONST
    private final int RESULT_UPP = 2;
    /**
     * Offsets into the 20-character payload from getData; each field spans two characters from its
     * offset, hex for the result and flag bytes, decimal for the date and time parts.
     */
    private final int RESULT_LOW = 0;
    private final int MINUTES = 4;
    private final int HOURS = 6;
    private final int DAY = 8;
    private final int MONTH = 10;
    private final int YEAR = 12;
    private final int FLAG1 = 14;
    private final int FLAG2 = 16;
    /**
     * Bit indexes into the eight-character string from getFlagBinary, where index 0 is the highest
     * bit; CONT, DEL and IS_AFTER_MEAL are read from the FLAG1 byte, the _MX ones from FLAG2.
     */
    private final int CONT = 4;
    private final int DEL = 5;
    private final int IS_BEFORE_MEAL_MX = 7;
    private final int IS_AFTER_MEAL_MX = 6;
    private final int IS_AFTER_EXERCISE_MX = 2;
    private final int IS_AFTER_MEAL = 3;


    public ArkrayConnector(Context context) {
        super(context);
    }

    /**
     * MX chooses whether the meal flag comes from FLAG2 through getMXFlag or from FLAG1 through
     * getFlag.
     */
    public String downloadData(char SIZE, boolean MX) throws IOException {
        String result = "[\n";
        int counter = 0;

        if (delegate != null)
            delegate.MeterDownload();
        // NECESSARY COMMANDS TO START DOWNLOAD THE DATA

        send(ACK, LF);
        send(x92, EOT);
        send(ENQ, ACK);

        do {
            _writeMessage(READ);

            do {

            } while (_read() != ACK);

            _writeMessage(NEXT_LINE);

            do {

            } while (_read() != ACK);


            String now_store = formatRequestNumber(counter);

            _writeMessage(now_store);

            char now = _read();

            // NAK in place of data means no record exists at this index, which ends the download.
            if (now == NAK)
                break;

            // The character already read starts the record; the rest is gathered up to LF, which
            // is left out.
            String rec_data = now + "";

            do {
                now = _read();
                if (now == LF)
                    break;
                rec_data += now;
            } while (true);


            do {

            } while (_read() != ACK);

            result += parseData(getData(rec_data), MX) + "\n";

            counter++;
            if (delegate != null)
                delegate.MeterDownloaded(counter);


        } while (true);

        if (delegate != null)
            delegate.MeterDownloadComplete();

        result += "]";
        return result;
    }

    private String parseData(String rawData, boolean MX) {
        /*
         * Retrieve the Binary flag and decise if discard the data
		 */
        String binaryFlag = getFlagBinary(rawData, FLAG1);
        // Records with the CONT or DEL bit set in FLAG1 are dropped as an empty string, which
        // still adds an empty line in downloadData.
        if (binaryFlag.charAt(CONT) == '1' || binaryFlag.charAt(DEL) == '1')
            return "";

		/*
		   Retrieve the result, create the strings with the date and the time
		   and finaly retrieve the rigth flag
		 */
        int result = getResultHexToDec(rawData, RESULT_UPP, RESULT_LOW);
        String time = zeroPaddingLeft(getDataAtPosition(rawData, HOURS))
                + zeroPaddingLeft(getDataAtPosition(rawData, MINUTES));
        String day = zeroPaddingLeft(getDataAtPosition(rawData, YEAR))
                + zeroPaddingLeft(getDataAtPosition(rawData, MONTH))
                + zeroPaddingLeft(getDataAtPosition(rawData, DAY));
        String elem = "Glu, " + result + ", ";
        elem += "mg/dL,";
        if (MX)
            elem += getMXFlag(rawData) + ",";
        else
            elem += getFlag(rawData) + ",";
        elem += day + ",";
        elem += time;

        return elem;
    }

    /**
     * Checks FLAG2 bits in a fixed order, exercise, then after meal, then before meal, and the
     * first set bit wins; e.g. FLAG2 "20" gives "00100000", bit 2 is set, so "05".
     */
    private String getMXFlag(String rawData) {
        String binaryFlag = getFlagBinary(rawData, FLAG2);
        Log.d("NFC", binaryFlag);
        Log.d("NFC", rawData);

        // After exercise
        if (binaryFlag.charAt(IS_AFTER_EXERCISE_MX) == '1') {
            return "05";
        }
        // After meal
        if (binaryFlag.charAt(IS_AFTER_MEAL_MX) == '1') {
            return "04";
        }
        // Before meal
        if (binaryFlag.charAt(IS_BEFORE_MEAL_MX) == '1') {
            return "03";
        }

        return "00";
    }

    /**
     * Only the after-meal bit of FLAG1 is checked; e.g. "10" gives "00010000", bit 3 is set, so
     * "04".
     */
    private String getFlag(String rawData) {
        String binaryFlag = getFlagBinary(rawData, FLAG1);

        Log.d("NFC", binaryFlag);
        Log.d("NFC", rawData);
        // After meal
        if (binaryFlag.charAt(IS_AFTER_MEAL) == '1') {
            return "04";
        }

        return "00";
    }

    /**
     * Puts the upper byte before the lower one, so a payload starting "7B00" has low "7B", upper
     * "00" and parses "007B" to 123.
     */
    private int getResultHexToDec(String rawData, int upper, int lower) {
        String hex_upp = rawData.substring(upper, upper + 2);
        String hex_low = rawData.substring(lower, lower + 2);

        int dec = Integer.parseInt(hex_upp + hex_low, 16);
        return dec;
    }

    private int getDataAtPosition(String rawData, int pointer) {
        String substring = rawData.substring(pointer, pointer + 2);

        return Integer.parseInt(substring);
    }

    /**
     * Eight zeros are prefixed before the last eight characters are kept, so "0A" becomes 1010 and
     * then "00001010".
     */
    private String getFlagBinary(String rawData, int pointer) {
        String flag = "00000000";
        String hex = rawData.substring(pointer, pointer + 2);
        flag += Integer.toBinaryString(Integer.parseInt(hex, 16));
        Log.d("NFC", flag.substring(flag.length() - 8));
        return flag.substring(flag.length() - 8);
    }

    /**
     * Drops the first two characters of the line and keeps the next 20; a shorter line throws
     * StringIndexOutOfBoundsException.
     */
    private String getData(String rawData) {
        String rec = rawData.substring(2, 22);
        return rec;
    }

    /**
     * Keeps the last three hex digits plus "|", so 0 gives "000|" and 26 gives "01A|"; from 4096
     * up the top digits are lost.
     */
    private String formatRequestNumber(int number) {
        String now_store = "000" + Integer.toHexString(number).toUpperCase()
                + "|";
        now_store = now_store.substring(now_store.length() - 4, now_store
                .length());
        return now_store;
    }

    /**
     * Keeps two digits: 7 gives "07", 12 gives "12", and values above 99 keep only their last two
     * digits.
     */
    private String zeroPaddingLeft(int number) {
        String _data = "0" + number;
        _data = _data.substring(_data.length() - 2, _data.length());
        return _data;
    }

    /**
     * Writes send at once and again every 10 seconds from a timer thread while this thread blocks
     * reading bytes until one equals wait.
     */
    private void send(final char send, char wait) throws IOException {
        counter = 0;
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // counter is 0, 1 and 2 on the first three ticks, so the character goes out at 0,
                // 10 and 20 seconds; the fourth tick closes sock and stops the timer.
                if (counter++ == 3) {
                    try {
                        sock.close();
                    } catch (IOException e) {

                    }
                    cancel();
                    return;
                }

                Log.d(METER_TAG, "Sending Request " + counter);
                try {

                    out.write(send);
                    out.flush();
                } catch (IOException e) {
                    Log.e(METER_TAG, "Connection Error!");
                    e.printStackTrace();
                }

            }
        }, 0, 10000);

        Log.d(METER_TAG, "Waiting answer...");
        try {
            while (true) {
                if (in.read() == wait)
                    break;
            }
        } finally {
            // Cancelling in finally stops resends both after the reply and when read throws.
            timer.cancel();
        }
    }

    protected void _writeMessage(String msg) throws IOException {
        out.write(msg.getBytes());
        out.flush();
    }

    protected char _read() throws IOException {
        return (char) in.read();
    }

}
