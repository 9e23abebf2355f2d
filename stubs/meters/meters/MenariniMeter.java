// Stands in for a meter that MenariniConnector reads through the serial dongle: the request byte
// 0x80 makes it send its glucose memory and 0xA8 its ketone memory, each as text lines between
// "[" and "]", one reading a line: type, value, unit, flag code, YYMMDD, HHMM.
package meters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;

public class MenariniMeter implements SerialDongle.Meter {

    private final StringBuilder glucose = new StringBuilder();
    private final StringBuilder ketones = new StringBuilder();

    /** value may be "LO" or "HI"; flag is the two-digit code, "00" for none. */
    public MenariniMeter glucose(LocalDateTime at, String value, String unit, String flag) {
        glucose.append(line("Glu", at, value, unit, flag));
        return this;
    }

    public MenariniMeter ketone(LocalDateTime at, String value, String flag) {
        ketones.append(line("Ket", at, value, "mmol/L", flag));
        return this;
    }

    static String line(String type, LocalDateTime at, String value, String unit, String flag) {
        return String.format("%s, %s, %s,%s,%02d%02d%02d,%02d%02d\r\n", type, value, unit, flag,
                at.getYear() % 100, at.getMonthValue(), at.getDayOfMonth(), at.getHour(), at.getMinute());
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if (b == 0x80) {
                dump(out, glucose);
            } else if (b == 0xA8) {
                dump(out, ketones);
            }
        }
    }

    static void dump(OutputStream out, CharSequence lines) throws IOException {
        out.write(("[\r\n" + lines + "]\r\n").getBytes("US-ASCII"));
        out.flush();
    }
}
