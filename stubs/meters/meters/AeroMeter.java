// Stands in for an Aero meter that GlucomenAreo reads over Bluetooth through the serial dongle:
// the request byte 0x80 makes it send its memory as text lines between "[" and "]", one reading a
// line: type, value, unit, marks (a number whose bits are the marks below), YYMMDD, HHMM.
package meters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.LocalDateTime;

public class AeroMeter implements SerialDongle.Meter {

    public static final int CHECK = 1;
    public static final int BEFORE_MEAL = 2;
    public static final int AFTER_MEAL = 4;
    public static final int EXERCISE = 8;

    private final StringBuilder readings = new StringBuilder();

    public AeroMeter add(LocalDateTime at, String value, String unit, int marks) {
        readings.append(MenariniMeter.line("Glu", at, value, unit, Integer.toString(marks)));
        return this;
    }

    @Override
    public void serve(InputStream in, OutputStream out) throws IOException {
        int b;
        while ((b = in.read()) != -1) {
            if (b == 0x80) {
                MenariniMeter.dump(out, readings);
            }
        }
    }
}
