// Stands in for a meter that MendorConnector reads through the serial dongle. The echo byte 0x80
// is answered with 0x80 and two more bytes. A memory read is 0x8B, the address as four bytes of
// one hex digit each (0x1h, 0x2h, 0x1h, 0x2h), then the length the same way (0x1h, 0x2h); each
// byte read comes back as three bytes: 0x8B, then its two hex digits as 0x1h and 0x2h. The memory
// holds the record count (low byte at 0x1086, high byte at 0x1087) and from 0xE200 one record of
// eight bytes a reading: year (two digits), month, day, hour, minute, second, value low and high
// byte; a marked reading has 10000 added to its value.
package meters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

public class MendorMeter implements SerialDongle.Meter {

    private static final int COUNT = 0x1086;
    private static final int RECORDS = 0xE200;

    private final Map<Integer, Integer> memory = new HashMap<>();
    private int count;

    public MendorMeter add(LocalDateTime at, int mgdl, boolean marked) {
        int value = marked ? mgdl + 10000 : mgdl;
        int[] record = {at.getYear() % 100, at.getMonthValue(), at.getDayOfMonth(), at.getHour(),
                at.getMinute(), at.getSecond(), value & 0xff, value >> 8};
        for (int i = 0; i < record.length; i++) {
            memory.put(RECORDS + 8 * count + i, record[i]);
        }
        count++;
        memory.put(COUNT, count & 0xff);
        memory.put(COUNT + 1, count >> 8);
        return this;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if (b == 0x80) {
                out.write(new byte[]{(byte) 0x80, 0x10, 0x20});
                out.flush();
            } else if (b == 0x8B) {
                int address = 0;
                for (int i = 0; i < 4; i++) {
                    address = address << 4 | (in.read() & 0x0f);
                }
                int length = (in.read() & 0x0f) << 4 | (in.read() & 0x0f);
                for (int i = 0; i < length; i++) {
                    int value = memory.getOrDefault(address + i, 0xff);
                    out.write(new byte[]{(byte) 0x8B, (byte) (0x10 | value >> 4), (byte) (0x20 | value & 0x0f)});
                }
                out.flush();
            }
        }
    }
}
