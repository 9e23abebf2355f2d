/*
 * Static helpers that work the glucose tab as a user does and read t_risultati straight from the
 * database. Because the choreographer stays paused, frame lets one short burst of frames run, so
 * screens get laid out before they are read. glucose, add and pickDate idle after each click, so
 * the dialog or intent a click produces exists before it is fetched with getLatestDialog or
 * getNextStartedActivity. rows opens its own DatabaseHelper on each call and closes that database
 * before it returns.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import it.torrovia.lite.db.DatabaseHelper;

/** Test helper: the glucose screens as a user works them, and what the database holds. */
final class Readings {

    private Readings() {
    }

    /**
     * From the settings tab the user is on, the glucose tab. A frame is let through on each, as a
     * screen shown on a device is laid out: the settings' hour spinners store their hours, and
     * the glucose pager shows the list and the diary.
     */
    static TorroviaLiteActivity glucose(TabMenuActivity tabs) {
        frame();
        TorroviaLiteActivity glu = App.tab(tabs, 0);
        frame();
        return glu;
    }

    static void frame() {
        // Unpausing the choreographer for 100 ms of main-looper time lets the frame callbacks run.
        // Pausing it again stops later frames from running on their own, and App.idle then runs
        // whatever those callbacks posted.
        ShadowChoreographer.setPaused(false);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        ShadowChoreographer.setPaused(true);
        App.idle();
    }

    /** A day relative to today. */
    static Calendar day(int offset) {
        // Based on the current clock and the default time zone; a negative offset gives a past
        // day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        return c;
    }

    /** The results list's floating button, then the new reading typed and confirmed. */
    static void add(TorroviaLiteActivity glu, Calendar day, int hour, String value) {
        // menu_item3 is the floating add button. Robolectric records the intent it starts, so the
        // add screen is built from that intent here.
        glu.findViewById(R.id.menu_item3).performClick();
        App.idle();
        Intent intent = next(glu);
        AddResultActivity add = Robolectric.buildActivity(AddResultActivity.class, intent).setup().get();
        add.findViewById(R.id.btnData).performClick();
        App.idle();
        pickDate(day);
        add.findViewById(R.id.btnOra).performClick();
        App.idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The minute is always 15; only the hour varies between readings.
        time.updateTime(hour, 15);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        App.idle();
        ((EditText) add.findViewById(R.id.txtRisultato)).setText(value);
        add.findViewById(R.id.btnOk).performClick();
        App.idle();
    }

    /** Sets the date picker the last click opened, and confirms it. */
    static void pickDate(Calendar day) {
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH and the picker's month are both zero-based, so the value passes straight
        // through.
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        ((DialogInterface.OnClickListener) date).onClick(date, DialogInterface.BUTTON_POSITIVE);
        App.idle();
    }

    /** The activity a screen last started. */
    static Intent next(Activity activity) {
        // Returns null if the screen started nothing.
        return ((ShadowActivity) Shadow.extract(activity)).getNextStartedActivity();
    }

    /** Rows of t_risultati, oldest first, as "value fl_invio" plus " deleted" for a cancelled row. */
    static List<String> rows() {
        List<String> rows = new ArrayList<>();
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The cursor is closed by try-with-resources, and the database is closed after it. A row
        // whose dt_cancel is set gets " deleted" appended.
        try (Cursor c = db.rawQuery("select risultato, fl_invio, dt_cancel from t_risultati order by data, ora", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getString(1) + (c.isNull(2) ? "" : " deleted"));
            }
        }
        db.close();
        return rows;
    }

}
