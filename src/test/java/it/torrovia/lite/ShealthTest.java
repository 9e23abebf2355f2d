/*
 * Drives the settings tab's Samsung Health popup menu through its choices: opening the health app,
 * connecting through the disclaimer screen and checking permissions. It then checks which glucose
 * readings reach the health store's blood-glucose list. The list `sent` is shared by the whole
 * test and its helpers: enter() adds a reading through the result screen and returns the time it
 * was given, and readBack() turns each stored ContentValues into a "value at time comment" string.
 * Order matters: the remember choice must be on ("S") before readings are sent, and switching it
 * off ("N") later keeps a meter download out of the store.
 */
package it.torrovia.lite;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthDataStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import it.torrovia.utility.SHealthManager;

import static it.torrovia.lite.App.idle;
import static it.torrovia.lite.ChetoniTest.next;
import static it.torrovia.lite.SettingsTest.message;
import static it.torrovia.lite.SettingsTest.settings;
import static it.torrovia.lite.SettingsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Samsung Health from the settings' menu, and the readings the app then sends there. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ShealthTest {

    @Test
    public void connectAskPermissionsAndSendReadingsInMmol() throws Exception {
        TabMenuActivity tabs = App.withSettings(1);
        ParamsActivity params = App.tab(tabs, 3);
        // The store's record of inserted blood-glucose rows is cleared first, so only rows
        // inserted by this test are counted.
        List<ContentValues> sent = HealthDataStore.insertedData(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE);
        sent.clear();

        // The Samsung Health app is not installed: opening it does nothing.
        menu(params, R.id.jumpShealth);
        // A null next activity means the menu choice started nothing.
        assertNull(next(params));

        // Connect, remembering the choice.
        menu(params, R.id.connectsh);
        ActivityController<ShealthDisclaimer> screen = Robolectric.buildActivity(ShealthDisclaimer.class, next(params)).setup();
        ShealthDisclaimer disclaimer = screen.get();
        // Each click on the remember box flips the stored "shealth" setting: this first click
        // gives "S", and the second click later in the test gives "N".
        disclaimer.findViewById(R.id.checkBoxremember).performClick();
        assertEquals("S", settings("shealth"));
        disclaimer.findViewById(R.id.connectShealthbtn).performClick();
        idle();
        assertEquals(disclaimer.getString(R.string.shealth_conn_done), message());
        // Only the positive button of the confirmation dialog finishes the disclaimer; the screen
        // is then taken through its lifecycle so it is gone before the next menu choice.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(disclaimer.isFinishing());
        screen.pause().stop().destroy();

        // Permissions: all granted; once connected the settings stop listening and show nothing.
        ShadowAlertDialog.reset();
        menu(params, R.id.permission);
        // No receiver may still hold a filter with SHEALTH_BROADCAST once permissions are
        // answered.
        assertEquals(0, receivers());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Exactly one callback log line, so the permission answer was handled once.
        assertEquals(1, ShadowLog.getLogsForTag(SHealthManager.SHEALTH_TAG).stream()
                .filter(log -> log.msg.equals("Permission callback is received.")).count());

        // Two readings entered by hand, in mg/dL: sent in mmol/L with their time and comment.
        String first = enter(tabs, "180", "colazione");
        // An empty comment is read back as null, since getAsString gives null for a value that is
        // not there.
        String second = enter(tabs, "99", "");
        // Values are converted by dividing mg/dL by 18: 180 gives 10.0 and 99 gives 5.5; the times
        // match because readBack formats with the same dd-MM-yyyy HH:mm layout the screen's
        // buttons show.
        assertEquals("[10.0 at " + first + " colazione, 5.5 at " + second + " null]", readBack(sent));
        // The same value at the same minute is there already: not sent again.
        assertEquals(first, enter(tabs, "180", ""));
        assertEquals(2, sent.size());

        // A meter download: the reading goes with its meal flag, LO stays out.
        sent.clear();
        RicezioneActivity ricezione = App.tab(tabs, 2);
        // Each download line holds analyte, value, unit, a flag, date as yyMMdd and time as HHmm,
        // so 250310 0730 comes back as 10-03-2025 07:30 and 126 / 18 gives 7.0; the LO line has no
        // number and is not sent.
        ricezione._saveGlucose("Glu,126,mg/dL,03,250310,0730\nGlu,LO,mg/dL,00,250310,0800\n");
        assertEquals("[7.0 at 10-03-2025 07:30 null]", readBack(sent));
        assertEquals(80011, (int) sent.get(0).getAsInteger("meal_type"));

        // With the choice switched off, a download stays here.
        menu(params, R.id.connectsh);
        screen = Robolectric.buildActivity(ShealthDisclaimer.class, next(params)).setup();
        screen.get().findViewById(R.id.checkBoxremember).performClick();
        assertEquals("N", settings("shealth"));
        screen.pause().stop().destroy();
        App.tab(tabs, 3);
        ricezione = App.tab(tabs, 2);
        ricezione._saveGlucose("Glu,140,mg/dL,00,250310,1300\n");
        // Still the single row from the earlier download: nothing new was sent.
        assertEquals(1, sent.size());
        // The download is still saved in the app's own database.
        assertEquals(1, ChetoniTest.count("analisi='Glu' and risultato='140'"));

        // Disconnecting ends the connection the app made: the store says it is gone.
        TabMenuActivity.Smana.disconnectservice(tabs);
        idle();
        // The extra must match exactly, including the leading space.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> " S health disconnect".equals(i.getStringExtra("messaggio"))));
    }

    /** The settings' Samsung Health button, and a choice in the menu it pops up. */
    private static void menu(ParamsActivity params, int item) {
        // The click opens the popup; the item is then chosen by calling its listener directly with
        // the item found by id, not by tapping a menu row.
        params.findViewById(R.id.connectsid).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        idle();
    }

    /** A new reading entered at the time the screen offers; gives that time. */
    private static String enter(TabMenuActivity tabs, String value, String comment) {
        AddResultActivity add = SettingsTest.addResult(tabs);
        idle();
        ((EditText) add.findViewById(R.id.txtRisultato)).setText(value);
        ((EditText) add.findViewById(R.id.txtCommento)).setText(comment);
        add.findViewById(R.id.btnOk).performClick();
        idle();
        // Finishing shows the reading was accepted; the time is read from the date and time
        // buttons after OK, so it is the time the screen offered.
        assertTrue(add.isFinishing());
        return text(add, R.id.btnData) + " " + text(add, R.id.btnOra);
    }

    private static String readBack(List<ContentValues> sent) throws Exception {
        // START_TIME is in milliseconds and is formatted in the default time zone, the same as the
        // screen's buttons.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm");
        List<String> readings = new ArrayList<>();
        for (ContentValues v : sent) {
            readings.add(v.getAsFloat(HealthConstants.BloodGlucose.GLUCOSE) + " at "
                    + format.format(v.getAsLong(HealthConstants.BloodGlucose.START_TIME)) + " "
                    + v.getAsString(HealthConstants.BloodGlucose.COMMENT));
        }
        return readings.toString();
    }

    /** Receivers registered for the Samsung Health answers. */
    private static int receivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            // Only receivers whose filter has the Samsung Health broadcast action are counted.
            if (w.getIntentFilter().hasAction(SHealthManager.SHEALTH_BROADCAST)) {
                n++;
            }
        }
        return n;
    }
}
