/*
 * Drives the app as a user would inside Robolectric. firstRun accepts the privacy and licence
 * screens and opens the tab screen, and withSettings builds on it to fill in the required
 * settings. Smaller helpers pick a tab, type into a field or pick a spinner item on one screen.
 * Each step ends in idle, which runs what the step posted to the main looper before the next step
 * reads the screens.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the app's own start on a first run, and the steps a user takes on its screens.
 */
public final class App {

    private App() {
    }

    /** First run: the privacy screen and the licence accepted, the tabs open. */
    public static TabMenuActivity firstRun() {
        // The wait spinner (SpotsDialog) animates for ever: the host would loop on it.
        ShadowChoreographer.setPaused(true);
        // Each accepting call starts the next screen. Its intent is taken from the shadow and used
        // to build that screen, so the screens run in the order the app starts them.
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        privacy.accettaprivacy(null);
        Intent licence = shadowOf(privacy).getNextStartedActivity();
        LicenzaActivity licenza = Robolectric.buildActivity(LicenzaActivity.class, licence).setup().get();
        licenza.accetta(null);
        Intent tabs = shadowOf(licenza).getNextStartedActivity();
        return Robolectric.buildActivity(TabMenuActivity.class, tabs).setup().get();
    }

    /** First run, then the required settings (units by spinner position: 1 mg/dL or 2 mmol/L, 1 g). */
    public static TabMenuActivity withSettings(int umGlicemia) {
        TabMenuActivity tabs = firstRun();
        // Tab 3 is the settings screen, returned as a ParamsActivity.
        ParamsActivity params = tab(tabs, 3);
        type(params, R.id.txtNome, "Mario");
        type(params, R.id.txtCognome, "Rossi");
        params.findViewById(R.id.txtDataNascita).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 here is January.
        date.updateDate(1970, 0, 15);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        select(params, R.id.txtUmGlicemia, umGlicemia);
        select(params, R.id.txtUmCarboidrati, 1);
        return tabs;
    }

    /** Selects a tab and gives its activity. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T tab(TabMenuActivity tabs, int index) {
        tabs.getTabHost().setCurrentTab(index);
        idle();
        // The cast is unchecked: a caller that expects the wrong activity type fails with
        // ClassCastException where it assigns the result.
        return (T) tabs.getCurrentActivity();
    }

    /** Types into a field and leaves it, as the settings store a field when it loses focus. */
    public static void type(Activity activity, int id, String text) {
        EditText field = (EditText) activity.findViewById(id);
        // The field's own focus listener is called with true and then false around the edit. A
        // field that has no such listener would throw NullPointerException.
        field.getOnFocusChangeListener().onFocusChange(field, true);
        field.setText(text);
        field.getOnFocusChangeListener().onFocusChange(field, false);
        idle();
    }

    public static void select(Activity activity, int id, int position) {
        ((Spinner) activity.findViewById(id)).setSelection(position);
        idle();
    }

    /** Lets the main looper and other threads run until the condition holds, failing after the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The condition is checked before each round. Each round moves the looper clock 100 ms and
        // sleeps 20 ms of real time so other threads can progress. The deadline is in real time,
        // so with seconds 20 the loop fails once 20 s of wall clock have passed.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs what is posted to the main thread, and what that posts in turn. The paused
     * Choreographer leaves a view's traversal barrier in the queue until the clock passes a
     * frame, so the clock is moved on a little each time.
     */
    public static void idle() {
        // Three short rounds are used rather than one: each round runs what the previous one left
        // queued, and the clock moves 60 ms in all.
        for (int i = 0; i < 3; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }
}
