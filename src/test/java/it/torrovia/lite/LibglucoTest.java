/*
 * Calls the glucose library directly on meter text. It checks parsing into readings, building the
 * XML message and SMS text from values saved in the "Torrovia" preferences, and posting to a local
 * receiver. METER holds four rows of different types and flags, so each call can be checked
 * against which rows it keeps and how it prints them.
 */
package it.torrovia.lite;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.LinkedList;

import it.evvitro.libgluco.commons.Result;
import it.evvitro.libgluco.commons.ResultAero;
import it.evvitro.libgluco.commons.ResultParserAero;
import it.evvitro.libgluco.commons.ResultsParser;
import it.evvitro.libgluco.server.ServerConnector;
import it.evvitro.libgluco.utils.GlucoSMSBuilder;
import it.evvitro.libgluco.utils.GlucoXMLBuilder;
import it.torrovia.webreceiver.WebReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The library's public calls on meter text: type, value, unit, flag, date YYMMDD, time HHMM. */
@RunWith(RobolectricTestRunner.class)
public class LibglucoTest {

    /**
     * The rows sit between brackets, one per line. The Ket row and the flag 01 and Ctl rows let
     * each call show what it keeps and what it drops.
     */
    private static final String METER = "[\n"
            + "Glu, 120, mg/dL, 03, 240115, 0930\n"
            + "Ket, 0.6, mmol/L, 06, 240116, 2215\n"
            + "Glu, 99, mg/dL, 01, 240116, 2230\n"
            + "Ctl, 110, mg/dL, 05, 240117, 0800\n"
            + "]\n";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void parsers() {
        // flag 01 and control solution rows are left out
        LinkedList<Result> results = ResultsParser.parse(METER);
        assertEquals(2, results.size());
        // print converts to the unit passed in and names the flag. Flag 03 prints as PRE_MEAL and
        // flag 06 as MARK.
        assertEquals("Glu 15-01-2024 09:30 120 mg/dL PRE_MEAL", results.get(0).print("mg/dL"));
        assertEquals("Ket 16-01-2024 22:15 0.6 mmol/L MARK", results.get(1).print("mg/dL"));
        // getCountTot counts every row of the text, including the two that parse leaves out.
        assertEquals(Integer.valueOf(4), ResultsParser.getCountTot(METER));

        // the aero flag is a bit field: 5 is check mark and after meal
        LinkedList<ResultAero> aero = ResultParserAero.parseAero("Glu, 5.5, mmol/L, 5, 240115, 0930\n");
        // 5.5 mmol/L is printed in the mg/dL asked for, as 99.
        assertEquals("Glu 15-01-2024 09:30 99 mg/dL CHECK_MARK  POST_MEAL ", aero.get(0).print("mg/dL"));
    }

    @Test
    public void messagesFromThePreferences() throws Exception {
        // The builders read the patient and meter fields from these preferences, so they must be
        // saved before the builders are made.
        context.getSharedPreferences("Torrovia", 0).edit().putString("pid", "P1").putString("name", "Mario")
                .putString("surname", "Rossi").putString("dateOfBirth", "15-01-1970").putString("model", "M7")
                .putString("preferedUm", "mmol/L").commit();

        String xml = new GlucoXMLBuilder(context).createBody(METER);
        // Whitespace between tags is removed before comparing, so only the content and order of
        // elements matter. Fields with no saved value appear as empty elements.
        assertTrue(xml, xml.replaceAll(">\\s+<", "><").startsWith("<message version=\"2\"><patient><pid>P1</pid>"
                + "<name>Mario</name><surname>Rossi</surname><dateOfBirth>15-01-1970</dateOfBirth></patient>"
                + "<meter><btSerial/><model>M7</model><serial/><swVersion/></meter><results><result><type>Glu</type>"
                + "<value>120</value><um>mg/dL</um><flag>PRE_MEAL</flag><timestamp>2024-01-15T09:30:00</timestamp>"));

        GlucoSMSBuilder sms = new GlucoSMSBuilder(context, "PID", "Nato il");
        assertEquals("PID P1\nRossi Mario\nNato il 15-01-1970", sms.createSMSHeader());
        Calendar from = Calendar.getInstance();
        from.set(2024, Calendar.JANUARY, 15, 0, 0);
        Calendar to = Calendar.getInstance();
        to.set(2024, Calendar.JANUARY, 15, 23, 59);
        // Only readings within the from and to times are sent. The Glu reading of 120 mg/dL is
        // given in the preferred unit, as 6.67 mmol/L.
        assertEquals("[Glicemia 15-01-2024 09:30\n6.67 mmol/L PRE_MEAL]",
                sms.createSMSResults(METER, from.getTimeInMillis(), to.getTimeInMillis()).toString());
    }

    @Test
    public void postReturnsTheStatus() throws Exception {
        // The receiver is closed when the block ends. It answers 200 until answer() sets another
        // status, and it records each body it receives in order.
        try (WebReceiver receiver = new WebReceiver()) {
            ServerConnector connector = new ServerConnector(receiver.url());
            assertEquals(200, connector.doPost("<message/>"));
            receiver.answer(503);
            assertEquals(503, connector.doPost("<message/>"));
            assertEquals("[<message/>, <message/>]", receiver.received().toString());
        }
    }
}
