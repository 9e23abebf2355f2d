/*
 * Tests the background sender that uploads glucose results to a web server. A local WebReceiver
 * stands in for the server, and its url is typed into settings. Readings.rows() shows each
 * result's state: after the send screen marks a range, rows show W. After the sender's next look
 * they show S and have dt_invio set; unmarked rows keep N. Each test builds the service from the
 * intent the glucose screen started. poll() moves the main looper three minutes and waits for
 * sender.run to clear.
 */
package it.torrovia.lite;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;

import it.torrovia.SenderToWebService;
import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.webreceiver.WebReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class WebSendTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final WebReceiver receiver;

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets its own receiver,
     * closed in stop().
     */
    public WebSendTest() throws Exception {
        receiver = new WebReceiver();
    }

    @After
    public void stop() {
        receiver.close();
    }

    /** Settings with the receiver's address, typed in the web server field, and an accented surname. */
    private TabMenuActivity settings() {
        TabMenuActivity tabs = App.withSettings(1);
        // An accented surname checks that the text survives into the uploaded XML.
        App.type(tabs.getCurrentActivity(), R.id.txtCognome, "Carità");
        App.type(tabs.getCurrentActivity(), R.id.txtWebserverinside, receiver.url());
        return tabs;
    }

    /** Three minutes pass, and the sender's look ends. */
    private static void poll(SenderToWebService sender) throws Exception {
        Readings.frame();
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);
        // Waits until the sender's run flag is false, so the look started by the three minutes has
        // ended.
        App.await(() -> !sender.run, 10);
        Readings.frame();
    }

    @Test
    public void markAndUpload() throws Exception {
        TorroviaLiteActivity glu = Readings.glucose(settings());
        Readings.add(glu, Readings.day(-3), 8, "95");
        Readings.add(glu, Readings.day(0), 9, "110");
        Readings.add(glu, Readings.day(0), 13, "150");

        // the glucose screen started the sender, which looks every 3 minutes: nothing waits yet
        SenderToWebService sender = Robolectric.buildService(SenderToWebService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        poll(sender);
        // No row is marked yet, so nothing is posted.
        assertEquals(0, receiver.received().size());

        // the range as shown, today to today
        glu.findViewById(R.id.menu_item2).performClick();
        App.idle();
        sendserver send = Robolectric.buildActivity(sendserver.class, Readings.next(glu)).setup().get();
        send.findViewById(R.id.btninviaweb).performClick();
        App.await(send::isFinishing, 10);
        // Only today's rows are marked: the 95 from three days ago keeps N.
        assertEquals("[95 N, 110 W, 150 W]", Readings.rows().toString());

        poll(sender);
        assertEquals("[95 N, 110 S, 150 S]", Readings.rows().toString());
        assertEquals(app.getString(R.string.data_sent), ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
        // Two rows have a send time, matching the two rows now shown as S.
        try (Cursor c = db.rawQuery("select count(*) from t_risultati where dt_invio > 0", null)) {
            c.moveToFirst();
            assertEquals(2, c.getInt(0));
        }
        db.close();

        assertEquals(1, receiver.received().size());
        // The body is parsed from its UTF-8 bytes so the accented surname is compared as sent.
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
                new ByteArrayInputStream(receiver.received().get(0).getBytes(StandardCharsets.UTF_8)));
        assertEquals("2", xml.getDocumentElement().getAttribute("version"));
        assertEquals("Mario", xml.getElementsByTagName("name").item(0).getTextContent());
        assertEquals("Carità", xml.getElementsByTagName("surname").item(0).getTextContent());
        // One meter element, holding the two results below.
        assertEquals(1, xml.getElementsByTagName("meter").getLength());
        NodeList results = xml.getElementsByTagName("result");
        assertEquals(2, results.getLength());
        String values = "";
        for (int i = 0; i < results.getLength(); i++) {
            values += " " + ((org.w3c.dom.Element) results.item(i)).getElementsByTagName("value").item(0).getTextContent();
        }
        assertEquals(" 110 150", values);
    }

    @Test
    public void oneLoopEndingWithTheService() throws Exception {
        Readings.glucose(settings());
        // the glucose screen started the sender; made again, it starts it again
        ServiceController<SenderToWebService> service = Robolectric.buildService(SenderToWebService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1).startCommand(0, 2);
        poll(service.get());
        assertEquals(1, looks());
        // After destroy, another three minutes add no look.
        service.destroy();
        poll(service.get());
        assertEquals(1, looks());
    }

    /** The sender's looks so far. */
    private static long looks() {
        return ShadowLog.getLogsForTag("SERVICEWEB").stream().filter(log -> log.msg.equals("check")).count();
    }

    @Test
    public void errorStatusKeepsRowsWaiting() throws Exception {
        // The receiver answers every request with HTTP 500.
        receiver.answer(500);
        TabMenuActivity tabs = settings();
        tabs.getCurrentActivity().findViewById(R.id.btnautoserver).performClick();
        App.idle();
        TorroviaLiteActivity glu = Readings.glucose(tabs);
        Readings.add(glu, Readings.day(0), 9, "110");
        Readings.add(glu, Readings.day(0), 13, "150");

        Intent now = null;
        // Drains every service intent started so far and keeps the last one with the "send_now"
        // category; now stays null if none had it.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            now = started.hasCategory("send_now") ? started : now;
        }
        SenderToWebService sender = Robolectric.buildService(SenderToWebService.class, now).create().startCommand(0, 1).get();
        App.await(() -> !sender.run, 10);
        Readings.frame();
        assertEquals(app.getString(R.string.connection_problem) + " 500", ShadowToast.getTextOfLatestToast());
        // A 500 leaves both rows marked as waiting instead of sent.
        assertEquals("[110 W, 150 W]", Readings.rows().toString());
        assertEquals(1, receiver.received().size());
        // The request did reach the receiver: the failure is only in the answer.
        assertTrue(receiver.received().get(0).contains("<value>150</value>"));
    }
}
