/*
 * Robolectric UI tests that drive the glucose screens the way a user would, then check both what
 * the screens show and what lands in t_risultati. Every test first calls a setup helper that
 * builds the tab host, sets the unit and the 70/180 limits, and stores the pager activity in the
 * shared fields. Readings are then entered through AddResultActivity or inserted through the
 * content provider, the way the meter stores them. Pager pages are reached with page(). Because
 * the looper is paused, each step is followed by idle() or frames(), and until() polls lists that
 * fill later.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineDataSet;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;
import it.torrovia.lite.view.CustomMarkerView;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Glucose readings from the app's start: the results list, entering and editing a reading, the
 * diary, the statistics and the charts of the "Glicemia" pager.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GlucoseTest {

    /**
     * Text colours the screens use for a reading above the high limit (HIGH) and below the low
     * limit (LOW). For example, with the limits set by start(), 250 is drawn in HIGH, 65 in LOW
     * and 120 in plain black.
     */
    private static final int HIGH = Color.parseColor("#993300");
    private static final int LOW = Color.parseColor("#336699");

    /**
     * Set by start() or firstRun(), and shared by every helper. main is assigned again after each
     * switch back to tab 0, because page(), newReading() and started() all read the pager and the
     * started intents from it.
     */
    private TabMenuActivity tabs;
    private TorroviaLiteActivity main;

    // ---- results list (pager page 0) -------------------------------------------------------

    @Test
    public void resultsListNewestFirstInUnitColouredAndTapOpensReading() throws Exception {
        // The list is newest first. The expected order is today 13:00 and 09:00, then yesterday
        // 08:30, then the two meter rows from two days ago, latest time first.
        start(1);
        add(1, 8, 30, "65", "");
        add(0, 13, 0, "250", "");
        add(0, 9, 0, "120", "");
        // Meter rows that hold -1 and 999 are shown as the meter's bounds (<20 and >600 mg/dL).
        // Both are coloured as out of range, like any value past the limits.
        meter(2, 7, 0, "-1");
        meter(2, 7, 30, "999");
        ListView list = page(RisultatiFragment.class, 0).getListView();
        // Rows can arrive only after the looper and any background load have run, so the count is
        // polled rather than read once.
        until(() -> list.getCount() == 5);
        assertEquals(Arrays.asList("250 mg/dL", "120 mg/dL", "65 mg/dL", ">600 mg/dL", "<20 mg/dL"), texts(list, R.id.risultato));
        assertEquals(Arrays.asList(HIGH, Color.BLACK, LOW, HIGH, LOW), colours(list, R.id.risultato));
        assertEquals(Arrays.asList("13:00", "09:00", "08:30", "07:30", "07:00"), texts(list, R.id.ora));

        // Position 2 is yesterday's 65 reading. The started intent carries its _id as the "Edit"
        // extra, which is how the edit screen knows which row to load.
        tap(list, 2);
        Intent edit = started(main);
        assertEquals(AddResultActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(value("select _id from t_risultati where risultato='65'"), edit.getStringExtra("Edit"));
    }

    @Test
    public void resultsListInMmolShowsOneDecimalBoundsAndCommentOnlyEntry() throws Exception {
        // With unit 2 the same bounds appear as 33.3 and 1.1 mmol/L. 5.64 is cut to one decimal,
        // so it shows as 5.6.
        start(2);
        add(0, 9, 0, "5.64", "");
        // A reading with only a comment and no value is still listed, with an empty value text. As
        // the newest row, it comes first.
        add(0, 10, 0, "", "solo nota");
        meter(1, 7, 0, "-1");
        meter(1, 7, 30, "999");
        ListView list = page(RisultatiFragment.class, 0).getListView();
        until(() -> list.getCount() == 4);
        assertEquals(Arrays.asList("", "5.6 mmol/L", ">33.3 mmol/L", "<1.1 mmol/L"), texts(list, R.id.risultato));
    }

    @Test
    public void resultsListBeforeTheUnitIsSetListsMeterBoundsAndProviderGivesAllColumns() throws Exception {
        // firstRun() stops before any unit or limit is saved, yet the meter rows must still be
        // listed and coloured.
        tabs = App.firstRun();
        meter(1, 7, 0, "-1");
        meter(1, 7, 30, "999");
        main = App.tab(tabs, 0);
        frames();
        ListView list = page(RisultatiFragment.class, 0).getListView();
        until(() -> list.getCount() == 2);
        assertEquals(Arrays.asList(HIGH, LOW), colours(list, R.id.risultato));

        // Another client asks for every column, with no projection.
        Cursor all = RuntimeEnvironment.getApplication().getContentResolver()
                .query(TorroviaProvider.CONTENT_URI, null, null, null, "ora");
        // The cursor is sorted by ora, so the 07:00 row (-1) comes first. Its origine "S" marks a
        // meter row.
        assertEquals(2, all.getCount());
        assertTrue(all.moveToFirst());
        assertEquals("-1", all.getString(all.getColumnIndexOrThrow("risultato")));
        assertEquals("S", all.getString(all.getColumnIndexOrThrow("origine")));
        all.close();
    }

    // ---- add, edit, delete, swipe (AddResultActivity) --------------------------------------

    @Test
    public void readingAddedWithPickersEditedSwipedAndSoftDeleted() throws Exception {
        // The insulin name must be in the settings list before the insulin chooser can offer it at
        // item 1.
        start(1);
        insulin("Rapida");

        // A fresh database (seeded by the licence screen) lets the first reading through.
        AddResultActivity a = newReading(1, 8, 30, "110", "colazione");
        // The period label follows the chosen time: 08:30 falls in Mattino (06 - 12) and 14:00 in
        // Primo pomeriggio (12 - 16). The time is set back to 08:30 before saving.
        assertEquals("Mattino", text(a, R.id.txtPeriodo));
        assertEquals("06 - 12", text(a, R.id.txtPeriodoOre));
        pickTime(a, 14, 0);
        assertEquals("Primo pomeriggio", text(a, R.id.txtPeriodo));
        assertEquals("12 - 16", text(a, R.id.txtPeriodoOre));
        pickTime(a, 8, 30);
        ((EditText) a.findViewById(R.id.txtCarboidrati)).setText("40");
        ((EditText) a.findViewById(R.id.txtInsulina)).setText("4");
        a.findViewById(R.id.rbPre).performClick();
        a.findViewById(R.id.btnEvento).performClick();
        choose(2);
        a.findViewById(R.id.btnInsulina).performClick();
        choose(1);
        ok(a);
        // data is stored as the picked day at noon (see day()) and ora as the bare time of day
        // (see time()). Choice 2 in the event list is stored as "Stress", and origine "M" marks a
        // row typed in by hand.
        assertEquals(Arrays.asList(String.valueOf(day(1)), String.valueOf(time("08:30")), "mattino", "Pre", "Stress",
                "colazione", "40", "4", "Rapida", "M", "110"),
                row("select data, ora, periodo, attivita, evento, commento, carboidrati, dose, insulina, origine, risultato from t_risultati"));

        add(0, 10, 0, "130", "");
        add(0, 18, 0, "150", "");
        ListView list = page(RisultatiFragment.class, 0).getListView();
        until(() -> list.getCount() == 3);
        // Newest first, the rows are 18:00 (150), 10:00 (130) and yesterday's 08:30 (110), so
        // position 1 is the 10:00 reading. Editing it updates that same row rather than adding a
        // new one.
        tap(list, 1);
        AddResultActivity middle = open(main, AddResultActivity.class);
        ((EditText) middle.findViewById(R.id.txtRisultato)).setText("135");
        ((EditText) middle.findViewById(R.id.txtCommento)).setText("dopo");
        ok(middle);
        assertEquals(Arrays.asList("135", "dopo"), row("select risultato, commento from t_risultati where ora=" + time("10:00")));

        tap(list, 1);
        middle = open(main, AddResultActivity.class);
        // A swipe to the left (400 to 200) opens the next newer reading (150). A swipe back to the
        // right opens the older one (135) again. Each swipe starts a new activity, which open()
        // builds.
        swipe(middle, 400, 200);
        AddResultActivity newer = open(middle, AddResultActivity.class);
        assertEquals("150", text(newer, R.id.txtRisultato));
        swipe(newer, 200, 400);
        assertEquals("135", text(open(newer, AddResultActivity.class), R.id.txtRisultato));

        tap(list, 1);
        AddResultActivity deleting = open(main, AddResultActivity.class);
        deleting.findViewById(R.id.btnDelete).performClick();
        App.idle();
        // The delete button only asks first; the row is marked only after the dialog's positive
        // button. The row is kept and gets a dt_cancel value, so the list drops it while the table
        // still holds it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        frames();
        assertTrue(deleting.isFinishing());
        assertNotNull(value("select dt_cancel from t_risultati where risultato='135'"));
        until(() -> list.getCount() == 2);

        ParamsActivity params = App.tab(tabs, 3);
        // Showing deleted rows brings the 135 row back at position 1 with a trash icon. Tapping it
        // must start no activity, so started() returns null.
        params.findViewById(R.id.btnShowDel).performClick();
        main = App.tab(tabs, 0);
        until(() -> list.getCount() == 3);
        assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.trash).getVisibility());
        tap(list, 1);
        assertNull(started(main));
    }

    @Test
    public void futureDayRefusedWithAutomaticSendingAndMeterReadingKeepsItsValue() throws Exception {
        start(1);
        ParamsActivity params = App.tab(tabs, 3);
        // With automatic sending on, a saved reading is flagged "W" in fl_invio.
        params.findViewById(R.id.btnautoserver).performClick();
        main = App.tab(tabs, 0);
        // daysAgo -1 is tomorrow. The save is refused with the data_futura message, the screen
        // stays open and nothing is inserted. Picking today lets the same screen save.
        AddResultActivity a = newReading(-1, 9, 0, "100", "");
        ok(a);
        assertFalse(a.isFinishing());
        assertEquals(a.getString(R.string.data_futura), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals("0", value("select count(*) from t_risultati"));
        pickDay(a, 0);
        ok(a);
        assertEquals("W", value("select fl_invio from t_risultati"));

        // The meter row from yesterday sorts below today's 09:00 reading, at position 1.
        meter(1, 7, 0, "140");
        ListView list = page(RisultatiFragment.class, 0).getListView();
        until(() -> list.getCount() == 2);
        tap(list, 1);
        AddResultActivity m = open(main, AddResultActivity.class);
        // A meter reading's value is locked and it cannot be deleted. The text typed into the
        // value field is ignored, so risultato stays 140, and ora, attivita and origine stay as
        // the meter stored them. Only the comment and carbohydrates change.
        assertFalse(m.findViewById(R.id.txtRisultato).isEnabled());
        assertEquals(View.GONE, m.findViewById(R.id.btnDelete).getVisibility());
        ((EditText) m.findViewById(R.id.txtRisultato)).setText("90");
        ((EditText) m.findViewById(R.id.txtCommento)).setText("misuratore");
        ((EditText) m.findViewById(R.id.txtCarboidrati)).setText("30");
        ok(m);
        assertEquals(Arrays.asList("140", String.valueOf(time("07:00")), "Pre", "misuratore", "30", "S"),
                row("select risultato, ora, attivita, commento, carboidrati, origine from t_risultati where origine='S'"));
    }

    // ---- diary (pager page 1) --------------------------------------------------------------

    @Test
    public void diaryPutsEachReadingUnderItsTimeSlotAndTapOpensIt() throws Exception {
        start(1);
        insulin("Rapida");
        // Yesterday 08:30 goes in the Mattino column and today 13:00 in Primo pomeriggio. Choice 1
        // of the event list is shown as "Malessere".
        AddResultActivity a = newReading(1, 8, 30, "65", "colazione");
        ((EditText) a.findViewById(R.id.txtCarboidrati)).setText("40");
        ((EditText) a.findViewById(R.id.txtInsulina)).setText("4");
        a.findViewById(R.id.btnInsulina).performClick();
        choose(1);
        ok(a);
        a = newReading(0, 13, 0, "250", "");
        a.findViewById(R.id.btnEvento).performClick();
        choose(1);
        ok(a);
        DiarioFragment diary = page(DiarioFragment.class, 1);
        ListView list = diary.getListView();
        until(() -> list.getCount() == 2);
        // The diary has one row per day, newest first. Each row fills only the slot of its reading
        // and lists the comment, grams of carbohydrate and insulin dose with its name below.
        View today = list.getAdapter().getView(0, null, list);
        View yesterday = list.getAdapter().getView(1, null, list);
        assertEquals("250", text(today, R.id.primo_pomeriggio));
        assertEquals(HIGH, ((TextView) today.findViewById(R.id.primo_pomeriggio)).getCurrentTextColor());
        assertEquals("", text(today, R.id.mattino));
        assertEquals(" : Malessere", text(today, R.id.sublayoutrigadiarioevent));
        assertEquals("65", text(yesterday, R.id.mattino));
        assertEquals(" : colazione", text(yesterday, R.id.sublayoutrigadiarioComm));
        assertEquals(" : 40 g", text(yesterday, R.id.sublayoutrigadiarioCarbo));
        assertEquals(" : 4 Rapida", text(yesterday, R.id.sublayoutrigadiarioInsu));

        tap(list, 1);
        assertEquals(value("select _id from t_risultati where risultato='65'"), started(main).getStringExtra("Edit"));

        // A start date of tomorrow leaves no day in range, so the list empties.
        pickRange(diary, true, -1);
        until(() -> list.getCount() == 0);
    }

    @Test
    public void diaryInLandscapeShowsCustomPeriodValuesInTheirColumns() throws Exception {
        start(1);
        ParamsActivity params = App.tab(tabs, 3);
        // Two custom periods are turned on and their spinners set to positions 21 and 22. The
        // readings at 22:30 and 23:30 must then land in custom columns 7 and 8, while column 9
        // stays hidden.
        params.findViewById(R.id.toggleper7).performClick();
        params.findViewById(R.id.toggleper8).performClick();
        select(params.findViewById(R.id.txtcustom1), 21);
        select(params.findViewById(R.id.txtcustom2), 22);
        main = App.tab(tabs, 0);
        add(1, 22, 30, "150", "");
        add(0, 23, 30, "160", "");
        DiarioFragment diary = page(DiarioFragment.class, 1);

        // Changing the qualifier alone does not redraw anything. onConfigurationChanged must be
        // called so the diary switches to its landscape header with the custom columns.
        RuntimeEnvironment.setQualifiers("+land");
        main.onConfigurationChanged(main.getResources().getConfiguration());
        View head = diary.getView();
        assertEquals(View.VISIBLE, head.findViewById(R.id.txtdiaper7).getVisibility());
        assertEquals(View.VISIBLE, head.findViewById(R.id.txtdiaper8).getVisibility());
        assertEquals(View.GONE, head.findViewById(R.id.txtdiaper9).getVisibility());
        ListView list = diary.getListView();
        until(() -> list.getCount() == 2);
        View today = list.getAdapter().getView(0, null, list);
        View yesterday = list.getAdapter().getView(1, null, list);
        assertEquals("160", text(today, R.id.custom8riga));
        assertEquals(View.VISIBLE, today.findViewById(R.id.custom8riga).getVisibility());
        assertEquals("150", text(yesterday, R.id.custom7riga));
        assertEquals(View.VISIBLE, yesterday.findViewById(R.id.custom7riga).getVisibility());
        assertEquals(View.GONE, yesterday.findViewById(R.id.custom9riga).getVisibility());
    }

    // ---- statistics (pager page 3) ---------------------------------------------------------

    @Test
    public void statisticsGiveCountMeanAndDeviationOverallAndPerPeriod() throws Exception {
        // With 100, 120 and 200, the mean is 420 / 3 = 140. The deviation uses n: squares 1600 +
        // 400 + 3600 = 5600, 5600 / 3 ≈ 1867, square root ≈ 43.
        start(1);
        add(1, 8, 0, "100", "");
        add(0, 9, 0, "120", "");
        add(0, 20, 0, "200", "");
        StatisticheFragment stats = page(StatisticheFragment.class, 3);
        View v = stats.getView();
        assertEquals("3", text(v, R.id.txtNRisultati));
        assertEquals("140", text(v, R.id.txtMedia));
        assertEquals("43", text(v, R.id.txtDevStandard));
        ListView list = stats.getListView();
        // The per-period list has deviation, mean and count rows in that order. Mattino holds 100
        // and 120, giving mean 110 and deviation 10. Sera holds only 200, giving deviation 0 and
        // count 1.
        View sd = list.getAdapter().getView(0, null, list);
        View mean = list.getAdapter().getView(1, null, list);
        View count = list.getAdapter().getView(2, null, list);
        assertEquals(Arrays.asList("10", "110", "2"), Arrays.asList(text(sd, R.id.mattino), text(mean, R.id.mattino), text(count, R.id.mattino)));
        assertEquals(Arrays.asList("0", "200", "1"), Arrays.asList(text(sd, R.id.sera), text(mean, R.id.sera), text(count, R.id.sera)));

        // A start date of tomorrow leaves no readings, so the total count drops to 0.
        pickRange(stats, true, -1);
        assertEquals("0", text(v, R.id.txtNRisultati));
    }

    // ---- charts (pager page 2) -------------------------------------------------------------

    @Test
    public void chartKindsPlotTheReadingsWithLimitLinesAndMarker() throws Exception {
        start(1);
        add(2, 8, 0, "100", "primo");
        add(0, 10, 0, "200", "");
        // The kind spinner picks the chart. Position 0 is a line in mChart, 1 the same line cubic
        // and filled, 2 bars in mChart2, 3 and 6 points in mChart1, and 5 the line with date and
        // time labels on the x axis. Only the chart shown sits in the chartmp container.
        GraficiMP charts = page(GraficiMP.class, 2);
        View kind = charts.getView().findViewById(R.id.txttpgrafo);

        Chart<?> line = ReflectionHelpers.getField(charts, "mChart");
        assertEquals(Arrays.asList(Arrays.asList(100f, 200f)), values(line));
        // The limit lines are the low and high limits typed in start(), in that order.
        assertEquals(Arrays.asList(70f, 180f), limits(line));
        assertTrue(shown(charts, line));
        select(kind, 1);
        LineDataSet cubic = (LineDataSet) data(line).getDataSets().get(0);
        assertTrue(cubic.isDrawCubicEnabled() && cubic.isDrawFilledEnabled());
        select(kind, 2);
        Chart<?> bar = ReflectionHelpers.getField(charts, "mChart2");
        assertEquals(Arrays.asList(Arrays.asList(100f, 200f)), values(bar));
        assertEquals(Arrays.asList(70f, 180f), limits(bar));
        assertTrue(shown(charts, bar) && !shown(charts, line));
        select(kind, 3);
        Chart<?> scatter = ReflectionHelpers.getField(charts, "mChart1");
        assertEquals(Arrays.asList(Arrays.asList(100f, 200f)), values(scatter));
        CustomMarkerView marker = ReflectionHelpers.getField(scatter, "mMarker");
        // The screen draws the chart, then the user touches its first point.
        scatter.draw(new Canvas(Bitmap.createBitmap(scatter.getWidth(), scatter.getHeight(), Bitmap.Config.ARGB_8888)));
        long now = SystemClock.uptimeMillis();
        scatter.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, scatter.getWidth() / 4f, scatter.getHeight() / 2f, 0));
        assertEquals("Risultato: 100 mg/Dl", text(marker, R.id.toltipris));
        assertEquals("Commento: primo", text(marker, R.id.toltipcom));

        select(kind, 5);
        List<String> hours = data(line).getXVals();
        Entry first = data(line).getDataSets().get(0).getEntries().get(0);
        // In this kind each x label is the reading's day and time, and an entry's x index points
        // at its own label.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(day(2)) + " 08:00", hours.get(first.getXIndex()));
        assertEquals(Arrays.asList(Arrays.asList(100f, 200f)), values(line));
        select(kind, 6);
        assertEquals(Arrays.asList(Arrays.asList(100f, 200f)), values(scatter));
        assertTrue(shown(charts, scatter));

        // A range that starts 200 days back is refused with the maxdaterange message, and the
        // chart is taken out of the container.
        pickRange(charts, true, 200);
        assertEquals(charts.getString(R.string.maxdaterange), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertFalse(shown(charts, scatter));
    }

    @Test
    public void weekdayOverlayDrawsOneLinePerCheckedDay() throws Exception {
        start(1);
        // The reading from 10 days ago falls outside the chosen week and is not plotted. Each
        // remaining day becomes its own data set, so the two readings from two days ago form one
        // line and today's 200 forms another.
        add(10, 8, 0, "90", "");
        add(2, 8, 0, "100", "");
        add(2, 9, 0, "150", "");
        add(0, 10, 0, "200", "");
        GraficiMP charts = page(GraficiMP.class, 2);
        View v = charts.getView();
        // The week spinner's first callback selects another week. The host's spinner stand-in
        // calls the listener from within setSelection, which would call it again and again; with
        // this property it is called after the next layout, as on a device.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            // Kind 4 shows the weekday checkboxes in place of the date range.
            select(v.findViewById(R.id.txttpgrafo), 4);
            assertEquals(View.VISIBLE, v.findViewById(R.id.layoutgiornicheck).getVisibility());
            assertEquals(View.GONE, v.findViewById(R.id.layoutdate).getVisibility());
            select(v.findViewById(R.id.txttweekscelta), 0);
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        Chart<?> line = ReflectionHelpers.getField(charts, "mChart");
        assertEquals(Arrays.asList(Arrays.asList(100f, 150f), Arrays.asList(200f)), values(line));
        assertEquals(Arrays.asList(70f, 180f), limits(line));

        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so slot 0 is filler and the
        // array is indexed by it directly. Clicking today's box removes today's line, leaving only
        // [100, 150].
        int[] boxes = {0, R.id.checkBoxDom, R.id.checkBoxLu, R.id.checkBoxMar, R.id.checkBoxMer,
                R.id.checkBoxGio, R.id.checkBoxVen, R.id.checkBoxSab};
        v.findViewById(boxes[Calendar.getInstance().get(Calendar.DAY_OF_WEEK)]).performClick();
        App.idle();
        assertEquals(Arrays.asList(Arrays.asList(100f, 150f)), values(line));
    }

    @Test
    public void chartRangeIsSavedAndRestoredWhenOnlyTheStartWasPicked() throws Exception {
        start(1);
        add(5, 8, 0, "100", "");
        add(0, 10, 0, "200", "");
        GraficiMP charts = page(GraficiMP.class, 2);
        // A start 3 days back leaves out the reading from 5 days ago, so only today's 200 is
        // plotted.
        pickRange(charts, true, 3);
        Chart<?> line = ReflectionHelpers.getField(charts, "mChart");
        assertEquals(Arrays.asList(Arrays.asList(200f)), values(line));

        // The app opened again: the saved start is used, the end stays today.
        tabs = Robolectric.buildActivity(TabMenuActivity.class).setup().get();
        main = App.tab(tabs, 0);
        frames();
        charts = page(GraficiMP.class, 2);
        line = ReflectionHelpers.getField(charts, "mChart");
        assertEquals(Arrays.asList(Arrays.asList(200f)), values(line));
        SimpleDateFormat f = new SimpleDateFormat("dd-MM-yyyy");
        // The restored start is the saved day, 3 days back. The end date was never picked, so it
        // shows today.
        assertEquals(f.format(day(3)), text(charts.getView(), R.id.btnDaData));
        assertEquals(f.format(day(0)), text(charts.getView(), R.id.btnAData));
    }

    @Test
    public void timeChartShowsReadingsAndThresholdsWhenHosted() throws Exception {
        start(1);
        add(1, 8, 0, "100", "");
        add(0, 10, 0, "200", "");
        // This older chart is not a pager page, so it is added by hand to the activity's content
        // view and its transaction run at once.
        GraficiFragment chart = new GraficiFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, chart).commit();
        main.getSupportFragmentManager().executePendingTransactions();
        frames();
        XYMultipleSeriesDataset set = ReflectionHelpers.getField(chart, "mDataset");
        // Three series: the readings, then one holding the low limit (70) and one holding the high
        // limit (180).
        assertEquals(3, set.getSeriesCount());
        assertEquals(Arrays.asList(100.0, 200.0), Arrays.asList(set.getSeriesAt(0).getY(0), set.getSeriesAt(0).getY(1)));
        assertEquals(70.0, set.getSeriesAt(1).getY(0), 0);
        assertEquals(180.0, set.getSeriesAt(2).getY(0), 0);
        View view = ReflectionHelpers.getField(chart, "mChartView");
        assertTrue(view.isShown() && view.getWidth() > 0);
    }

    // ---- steps a user takes ----------------------------------------------------------------

    /** Settings with the unit (1 mg/dL, 2 mmol/L) and the limits, then the Glicemia pager. */
    private void start(int unit) {
        // Runs the settings screen with the given unit, then types the limits that every colour,
        // limit line and statistic in this class depends on. It ends back on tab 0 with main
        // reassigned.
        tabs = App.withSettings(unit);
        frames();
        ParamsActivity params = App.tab(tabs, 3);
        App.type(params, R.id.txtLivelloBasso, "70");
        App.type(params, R.id.txtLivelloAlto, "180");
        main = App.tab(tabs, 0);
        frames();
    }

    /** An insulin name added to the settings' insulin list. */
    private void insulin(String name) {
        ParamsActivity params = App.tab(tabs, 3);
        // The insulin list opens as a separate activity. Its OK button stores the name, after
        // which tab 0 becomes main again.
        params.findViewById(R.id.btnListaInsuline).performClick();
        InsulinaActivity list = open(params, InsulinaActivity.class);
        ((EditText) list.findViewById(R.id.txtInsulina)).setText(name);
        list.findViewById(R.id.btnOk).performClick();
        main = App.tab(tabs, 0);
    }

    /** The results list's floating button, then day, time, value and comment filled in. */
    private AddResultActivity newReading(int daysAgo, int hour, int minute, String value, String comment) {
        // The day is picked before the time. daysAgo may be negative to reach a future day. The
        // screen is returned unsaved so callers can set more fields.
        main.findViewById(R.id.menu_item3).performClick();
        AddResultActivity a = open(main, AddResultActivity.class);
        pickDay(a, daysAgo);
        pickTime(a, hour, minute);
        ((EditText) a.findViewById(R.id.txtRisultato)).setText(value);
        ((EditText) a.findViewById(R.id.txtCommento)).setText(comment);
        return a;
    }

    private void add(int daysAgo, int hour, int minute, String value, String comment) {
        // Saving must close the screen; a refused save fails here.
        AddResultActivity a = newReading(daysAgo, hour, minute, value, comment);
        ok(a);
        assertTrue(a.isFinishing());
    }

    /** A reading stored as the meter download stores it. */
    private static void meter(int daysAgo, int hour, int minute, String value) throws Exception {
        // Skips AddResultActivity entirely. The row always gets the mattino period, Pre activity,
        // "noaero" in every aero column and origine "S", whatever the hour.
        ContentValues v = new ContentValues();
        v.put("data", day(daysAgo));
        v.put("ora", time(String.format("%02d:%02d", hour, minute)));
        v.put("periodo", "mattino");
        v.put("attivita", "Pre");
        for (String aero : new String[]{"aeroC", "aeroF", "aeroFB", "aeroEX"}) {
            v.put(aero, "noaero");
        }
        v.put("risultato", value);
        v.put("analisi", "Glu");
        v.put("origine", "S");
        RuntimeEnvironment.getApplication().getContentResolver().insert(TorroviaProvider.CONTENT_URI, v);
    }

    private static void ok(AddResultActivity a) {
        a.findViewById(R.id.btnOk).performClick();
        App.idle();
    }

    private static void pickDay(AddResultActivity a, int daysAgo) {
        a.findViewById(R.id.btnData).performClick();
        App.idle();
        Calendar c = Calendar.getInstance();
        // A negative daysAgo moves the date forward. Calendar.DATE is the day of the month, as
        // DatePickerDialog.updateDate expects.
        c.add(Calendar.DATE, -daysAgo);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        // Calls the dialog's click handler directly, which reports the date set by updateDate to
        // the screen.
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
        App.idle();
    }

    private static void pickTime(AddResultActivity a, int hour, int minute) {
        a.findViewById(R.id.btnOra).performClick();
        App.idle();
        TimePickerDialog t = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Same as pickDay: set the time, then deliver the positive click through the dialog
        // itself.
        t.updateTime(hour, minute);
        t.onClick(t, DialogInterface.BUTTON_POSITIVE);
        App.idle();
    }

    /** The from (or to) date field of a page, set to the day so many days ago. */
    private static void pickRange(Fragment page, boolean from, int daysAgo) {
        page.getView().findViewById(from ? R.id.btnDaData : R.id.btnAData).performClick();
        App.idle();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
        d.onClick(d, DialogInterface.BUTTON_POSITIVE);
        // frames() rather than idle(), because a new range makes the page reload and lay out again
        // over several steps.
        frames();
    }

    private static void choose(int item) {
        // Acts on the most recent list dialog, so it must follow the click that opened the
        // chooser.
        AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(list).clickOnItem(item);
        App.idle();
    }

    private static void select(View spinner, int position) {
        ((android.widget.Spinner) spinner).setSelection(position);
        frames();
    }

    private static void tap(ListView list, int position) {
        // Passes a freshly built row view and the adapter's item id, which is what the list's
        // click listener receives.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        App.idle();
    }

    private static void swipe(Activity a, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same height, 100 ms apart. Only the x distance and its direction
        // differ between swipes.
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 300, 0));
        App.idle();
    }

    /** A pager page, after swiping the pager to it. */
    private <F extends Fragment> F page(Class<F> cls, int index) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(index);
        // The pager creates and keeps nearby pages, so after the layouts the fragment is looked up
        // by class, not by position. Fails if no page of that class exists.
        frames();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(f)) {
                return cls.cast(f);
            }
        }
        throw new AssertionError("no " + cls.getSimpleName());
    }

    private static <T extends Activity> T open(Activity from, Class<T> cls) {
        // The started intent is checked before use. The activity is then built from that same
        // intent, so it sees its extras, such as "Edit".
        Intent intent = started(from);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    private static Intent started(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Starts can be recorded on the activity or on the application. Each call takes the next
        // queued intent, and null means nothing was started.
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** A few frames: each lays out what the one before changed. */
    private static void frames() {
        // Five steps of 100 ms of looper time each run what is due: posted tasks, then delayed
        // ones and the layouts they cause.
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    private static void until(BooleanSupplier done) throws InterruptedException {
        // At most 100 rounds of looper time plus a real 20 ms sleep, which gives background work a
        // chance to finish. The final assert fails if the condition never became true.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            frames();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    // ---- what the screens and the database hold -------------------------------------------

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static List<String> texts(ListView list, int id) {
        List<String> out = new ArrayList<>();
        // Each row view is built anew from the adapter with no recycled view, so this reads every
        // item, not just the rows on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(text(list.getAdapter().getView(i, null, list), id));
        }
        return out;
    }

    private static List<Integer> colours(ListView list, int id) {
        List<Integer> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(id)).getCurrentTextColor());
        }
        return out;
    }

    private static ChartData<?> data(Chart<?> chart) {
        // The chart keeps its data in the private mData field, read by reflection.
        return ReflectionHelpers.getField(chart, "mData");
    }

    /** The values of each data set the chart was given. */
    private static List<List<Float>> values(Chart<?> chart) {
        List<List<Float>> out = new ArrayList<>();
        for (DataSet<?> set : data(chart).getDataSets()) {
            List<Float> vals = new ArrayList<>();
            for (Entry e : set.getEntries()) {
                vals.add(e.getVal());
            }
            out.add(vals);
        }
        return out;
    }

    private static List<Float> limits(Chart<?> chart) {
        List<Float> out = new ArrayList<>();
        // Limit lines in the order they were added to the left axis; the pages add low before
        // high.
        for (LimitLine l : chart.getAxisLeft().getLimitLines()) {
            out.add(l.getLimit());
        }
        return out;
    }

    private static boolean shown(GraficiMP charts, View chart) {
        // The page swaps charts in and out of the chartmp container, so a chart counts as shown
        // when that container is its parent.
        return chart.getParent() == charts.getView().findViewById(R.id.chartmp);
    }

    /** The day so many days ago at 12:00, as a reading's day is stored. */
    private static long day(int daysAgo) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        // Normalised to noon, as the app stores a reading's day, so values compare equal to the
        // data column.
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    private static long time(String hhmm) throws Exception {
        // The pattern has no date part, so the result is that time of day on the epoch day in the
        // local zone, matching how ora is stored.
        return new SimpleDateFormat("HH:mm").parse(hhmm).getTime();
    }

    private static List<String> row(String sql) {
        // Opens the app's database through its helper and reads only the first row. It returns an
        // empty list when no row matches and closes both cursor and database.
        SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        Cursor c = db.rawQuery(sql, null);
        List<String> out = new ArrayList<>();
        if (c.moveToFirst()) {
            for (int i = 0; i < c.getColumnCount(); i++) {
                out.add(c.getString(i));
            }
        }
        c.close();
        db.close();
        return out;
    }

    private static String value(String sql) {
        List<String> r = row(sql);
        // The first column of the first row, or null when the query finds no row.
        return r.isEmpty() ? null : r.get(0);
    }
}
