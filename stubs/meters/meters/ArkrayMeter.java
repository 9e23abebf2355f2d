// Stands in for a meter that ArkrayConnector reads through the serial dongle. It answers the
// wake-up bytes (ACK with LF, 0x92 with EOT, ENQ with ACK), then "R|" and "N|" with ACK, and a
// record index "hhh|" with that record's line, LF and ACK, or with NAK past the last record.
package meters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class ArkrayMeter implements SerialDongle.Meter {

    // First flag byte.
    public static final int AFTER_MEAL = 0x10;
    public static final int CONTROL = 0x08;
    public static final int DELETED = 0x04;
    // Second flag byte, read for the MX model.
    public static final int MX_AFTER_EXERCISE = 0x20;
    public static final int MX_AFTER_MEAL = 0x02;
    public static final int MX_BEFORE_MEAL = 0x01;

    private static final int EOT = 0x04, ENQ = 0x05, ACK = 0x06, LF = 0x0a, NAK = 0x15, WAKE = 0x92;

    private final List<String> records = new ArrayList<>();

    /**
     * A record line: two characters the connector skips (here the record number), the value in
     * hex low byte first, minute, hour, day, month and year in decimal, the two flag bytes in hex
     * and two spare characters.
     */
    public ArkrayMeter add(LocalDateTime at, int mgdl, int flag1, int flag2) {
        records.add(String.format("%02X%02X%02X%02d%02d%02d%02d%02d%02X%02X00", records.size() & 0xff,
                mgdl & 0xff, mgdl >> 8, at.getMinute(), at.getHour(), at.getDayOfMonth(),
                at.getMonthValue(), at.getYear() % 100, flag1, flag2));
        return this;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = new StringBuilder();
        int b;
        while ((b = in.read()) != -1) {
            if (b == ACK) {
                answer(out, new byte[]{LF});
            } else if (b == WAKE) {
                answer(out, new byte[]{EOT});
            } else if (b == ENQ) {
                answer(out, new byte[]{ACK});
            } else if (b != '|') {
                command.append((char) b);
            } else {
                String c = command.toString();
                command.setLength(0);
                if (c.equals("R") || c.equals("N")) {
                    answer(out, new byte[]{ACK});
                } else {
                    int index = Integer.parseInt(c, 16);
                    if (index < records.size()) {
                        answer(out, (records.get(index) + "\n").getBytes("US-ASCII"));
                        answer(out, new byte[]{ACK});
                    } else {
                        answer(out, new byte[]{NAK});
                    }
                }
            }
        }
    }

    private static void answer(OutputStream out, byte[] bytes) throws IOException {
        out.write(bytes);
        out.flush();
    }
}
