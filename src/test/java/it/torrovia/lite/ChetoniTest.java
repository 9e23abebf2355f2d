/*
 * Drives the ketone list tab and its detail screen end to end under Robolectric with a paused main
 * looper, so each click is followed by an explicit idle before its effects are checked. The main
 * test stores three meter rows through the download tab. It then uses add, open and enter to start
 * the detail screen from the intent the list queued and to fill the screen's dialogs. It uses rows
 * and waitFor to read the list as its adapter draws it, and count to check stored rows in the
 * database directly. add, enter, next, rows and count are package-visible, and ExportsTest reuses
 * add and enter.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.torrovia.lite.db.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ketones: the tab's list and the detail screen, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ChetoniTest {

    @Test
    public void ketonesAddEditDeleteAndSwipeInListOrder() throws Exception {
        TabMenuActivity tabs = App.withSettings(1);
        // Meter rows (origine "S") as a download stores them: 0.8 on 10-03-2025 08:15, LO and HI the day before.
        RicezioneActivity ricezione = App.tab(tabs, 2);
        assertTrue(ricezione._boolsavesaveKetone("Ket,0.8,mmol/L,00,250310,0815\n"
                + "Ket,LO,mmol/L,00,250309,2100\nKet,HI,mmol/L,00,250309,2200\n"));
        ChetoniActivity list = App.tab(tabs, 1);

        // A blank value is the mistake the screen checks: nothing is stored and it stays open.
        ChetoniDetResultActivity det = add(list);
        det.findViewById(R.id.btnOk).performClick();
        assertFalse(det.isFinishing());
        // Still three: only the meter rows, so the blank attempt stored nothing.
        assertEquals(3, count("analisi='Ket'"));

        // A fresh detail screen is started for each entry, because a successful enter leaves the
        // previous one finishing.
        det = add(list);
        enter(det, march(10), 20, 30, "1.2", "dopo cena");
        det = add(list);
        enter(det, march(10), 7, 0, "0.4", "");
        // Manual entries are stored with origine 'M', unlike the downloaded 'S' rows.
        assertEquals(1, count("analisi='Ket' and origine='M' and risultato='1.2' and commento='dopo cena'"));

        // Newest first; same-day rows in time order whoever entered them; LO and HI as the adapter shows them.
        waitFor(list, "09-03-2025 21:00 0.0 mmol/L", 4);
        // The 07:00 manual row sits below the 08:15 meter row although it was entered later, so
        // the order within a day comes from the time, newest first.
        assertEquals("[10-03-2025 20:30 1.2 mmol/L, 10-03-2025 08:15 0.8 mmol/L, 10-03-2025 07:00 0.4 mmol/L, "
                + "09-03-2025 22:00 >8.0 mmol/L, 09-03-2025 21:00 0.0 mmol/L]", rows(list).toString());

        // Edit a manual row: date, time, value and comment are written.
        det = open(list, 2);
        // Position 2 is the 07:00 row; moving it to the day before at 06:45 makes it the last row,
        // position 4, below 22:00 and 21:00.
        enter(det, march(9), 6, 45, "0.5", "mattino");
        waitFor(list, "09-03-2025 06:45 0.5 mmol/L", 4);

        // A meter row: only its comment is editable and written.
        det = open(list, 1);
        // After the edit, position 1 is the 08:15 meter row, and its value and date controls are
        // disabled.
        assertFalse(det.findViewById(R.id.txtRisultato).isEnabled());
        assertFalse(det.findViewById(R.id.btnData).isEnabled());
        ((EditText) det.findViewById(R.id.txtCommento)).setText("misurato");
        det.findViewById(R.id.btnOk).performClick();
        // The data column must equal noon of the reading's day, and saving the comment must leave
        // that stored date unchanged.
        assertEquals(1, count("analisi='Ket' and origine='S' and risultato='0.8' and commento='misurato'"
                + " and data=" + day("10-03-2025 12:00")));

        // Swipe: left opens the newer neighbour, right the older one; none past either end.
        det = open(list, 1);
        // Dragging x from 400 to 100 is a leftward swipe, so it must open position 0.
        assertEquals(idOf(list, 0), swipe(det, 400, 100));
        det = open(list, 1);
        assertEquals(idOf(list, 2), swipe(det, 100, 400));
        // Position 0 has no newer row and position 4 has no older one, so nothing is started and
        // swipe returns -1.
        assertEquals(-1, swipe(open(list, 0), 400, 100));
        assertEquals(-1, swipe(open(list, 4), 100, 400));

        // Delete after confirming; "no" keeps the row.
        det = open(list, 0);
        // Position 0 is now the 1.2 row at 20:30.
        det.findViewById(R.id.btnDelete).performClick();
        App.idle();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        App.idle();
        // All five rows remain, because the negative button only closes the dialog.
        assertEquals(5, count("analisi='Ket'"));
        det.findViewById(R.id.btnDelete).performClick();
        App.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
        assertTrue(det.isFinishing());
        assertEquals(0, count("analisi='Ket' and risultato='1.2'"));
        // Once the loader refreshes, the 0.8 meter row moves up to position 0.
        waitFor(list, "10-03-2025 08:15 0.8 mmol/L", 0);
    }

    /** The add button of the ketone tab, and the detail screen it opens. */
    static ChetoniDetResultActivity add(ChetoniActivity list) {
        list.findViewById(R.id.menu_itemcheto).performClick();
        // start picks up the intent the click queued, because Robolectric records activity starts
        // instead of performing them.
        return start(list);
    }

    /** Taps a row of the list and gives the detail screen it opens. */
    private static ChetoniDetResultActivity open(ChetoniActivity list, int position) {
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        // Passes the adapter's id for the row, as a real tap would, so the list's click handler
        // builds the intent from that id.
        lv.performItemClick(null, position, lv.getAdapter().getItemId(position));
        return start(list);
    }

    /**
     * Builds the detail screen from the queued intent and runs it through setup, up to the resumed
     * state.
     */
    private static ChetoniDetResultActivity start(Activity from) {
        Intent next = next(from);
        return Robolectric.buildActivity(ChetoniDetResultActivity.class, next).setup().get();
    }

    /**
     * Returns the next started intent, or null. It looks at the activity first, then at its parent
     * when the activity is hosted as a tab, then at the application, since the start is recorded
     * on whichever context issued it. Each lookup consumes the intent, so a later call sees only
     * later starts.
     */
    static Intent next(Activity from) {
        // Idling first lets posted clicks and handlers run, so that the start is recorded.
        App.idle();
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null && from.getParent() != null) {
            next = shadowOf(from.getParent()).getNextStartedActivity();
        }
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return next;
    }

    /** Picks the day and time in the screen's dialogs, types value and comment, confirms. */
    static void enter(ChetoniDetResultActivity det, Calendar day, int hour, int minute, String value, String comment) {
        det.findViewById(R.id.btnData).performClick();
        App.idle();
        Readings.pickDate(day);
        det.findViewById(R.id.btnOra).performClick();
        App.idle();
        // The latest dialog is the time picker that btnOra just opened. updateTime followed by a
        // positive onClick acts like confirming it.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        ((EditText) det.findViewById(R.id.txtRisultato)).setText(value);
        ((EditText) det.findViewById(R.id.txtCommento)).setText(comment);
        det.findViewById(R.id.btnOk).performClick();
        App.idle();
        // A valid save finishes the screen.
        assertTrue(det.isFinishing());
    }

    /**
     * Only year, month and day are set; hour and minute keep the current time, which the time
     * dialog later overwrites.
     */
    private static Calendar march(int day) {
        Calendar c = Calendar.getInstance();
        c.set(2025, Calendar.MARCH, day);
        return c;
    }

    /** The swipe's target row id, or -1 when it opened nothing. */
    private static long swipe(ChetoniDetResultActivity det, float from, float to) {
        // Down and up are 100 ms apart at the same y, so only x changes and the gesture is
        // horizontal; the Edit extra carries the target row id as a string.
        long t = SystemClock.uptimeMillis();
        det.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 300, 0));
        det.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, 300, 0));
        Intent next = next(det);
        return next == null ? -1 : Long.parseLong(next.getStringExtra("Edit"));
    }

    private static long idOf(ChetoniActivity list, int position) {
        return ((ListView) list.findViewById(android.R.id.list)).getAdapter().getItemId(position);
    }

    /** The list's rows as shown: day, time, value. */
    static List<String> rows(ChetoniActivity list) {
        ListView lv = (ListView) list.findViewById(android.R.id.list);
        ListAdapter adapter = lv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row each time, so the texts
            // follow the current cursor.
            View row = adapter.getView(i, null, lv);
            rows.add(text(row, R.id.data) + " " + text(row, R.id.ora) + " " + text(row, R.id.risultato));
        }
        return rows;
    }

    /** Waits for the list's loader to show a row at a position. */
    private static void waitFor(ChetoniActivity list, String row, int position) throws InterruptedException {
        // Up to 50 tries. Each try idles the looper for 100 ms of simulated time and sleeps 50 ms
        // of real time, so the background loader can finish. On timeout, the assertEquals reports
        // the row actually shown.
        for (int i = 0; i < 50; i++) {
            List<String> rows = rows(list);
            if (rows.size() > position && rows.get(position).equals(row)) {
                return;
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(row, rows(list).get(position));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }


    /**
     * Parses in the default time zone and gives epoch milliseconds, the form in which the data
     * column is compared.
     */
    private static long day(String dayAndTime) throws Exception {
        return new SimpleDateFormat("dd-MM-yyyy HH:mm").parse(dayAndTime).getTime();
    }

    /**
     * Opens a new helper on the app's database on every call and closes the cursor. The where text
     * is inserted into the query as it is, so callers quote string values themselves.
     */
    static int count(String where) {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select count(*) from t_risultati where " + where, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }
}
