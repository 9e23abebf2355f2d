/*
 * Tests the settings tab from a first run and from stored settings, working through the real tab
 * host. Stored values are read straight from the first t_parametri row with settings() and from
 * the "Torrovia" shared preferences. Dialogs are found as the latest AlertDialog after idle() has
 * run the work a click posted. Screens the settings start are built by hand from the intent next()
 * takes, and back() hands a chooser's result to the settings while the receive tab is in front,
 * then returns to the settings tab.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import it.torrovia.lite.db.DatabaseHelper;

import static it.torrovia.lite.App.idle;
import static it.torrovia.lite.ChetoniTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab, the insulin names and the meter choice, from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsTest {

    @Test
    public void settingsAreStoredAsTheyChangeAndReadByTheOtherTabs() {
        // A first run has no stored settings; tab 3 is the settings tab.
        TabMenuActivity tabs = App.firstRun();
        ParamsActivity params = App.tab(tabs, 3);

        // Saving with the required fields empty is refused and the tab stays.
        params.salva(null);
        // The alert is shown by posted work, so it only exists after idle().
        idle();
        assertEquals(params.getString(R.string.required_field), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the refusal leaves the settings tab in front.
        assertEquals(3, tabs.getTabHost().getCurrentTab());

        App.type(params, R.id.txtNome, "Anna");
        App.type(params, R.id.txtCognome, "Bianchi");
        App.type(params, R.id.txtPID, "PZ-42");
        App.type(params, R.id.txtMailMedico, "medico@example.org");
        App.type(params, R.id.txtLivelloBasso, "4");
        App.type(params, R.id.txtLivelloAlto, "10");
        App.type(params, R.id.txtWebserverinside, "http://localhost:8080/up");
        params.findViewById(R.id.radioFemmina).performClick();
        params.findViewById(R.id.txtDataNascita).performClick();
        idle();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so 1 is February; it is stored below as "5-2-1980",
        // day then one-based month then year.
        date.updateDate(1980, 1, 5);
        date.onClick(date, DialogInterface.BUTTON_POSITIVE);
        App.select(params, R.id.txtUmGlicemia, 2);
        App.select(params, R.id.txtUmCarboidrati, 1);
        // Once a glucose unit is chosen, its spinner is disabled.
        assertFalse(params.findViewById(R.id.txtUmGlicemia).isEnabled());
        // Every field is already stored as it changes, before salva is called.
        assertEquals("Anna|Bianchi|PZ-42|medico@example.org|4|10|http://localhost:8080/up|F|5-2-1980|2|1",
                settings("nome", "cognome", "PID", "mail_medico", "livello_basso", "livello_alto", "web_server",
                        "sesso", "data_nascita", "um_glicemia", "um_carboidrati"));

        // Period start hours, and the end label of the period before.
        App.select(params, R.id.txtMattino, 6);
        App.select(params, R.id.txtPrimo, 12);
        // Spinner position p stores hour p+1: position 6 gives "07:00" and position 12 gives
        // "13:00".
        assertEquals("07:00|13:00", settings("mattino", "primo_pomeriggio"));
        // The fasting period's end label shows the morning start, and the morning's end label
        // shows the early-afternoon start.
        assertEquals("07:00", text(params, R.id.txtDigiuno2));
        assertEquals("13:00", text(params, R.id.txtMattino2));

        // Custom periods switch on one at a time: the 10th before the 8th is undone.
        SharedPreferences prefs = params.getSharedPreferences("Torrovia", Activity.MODE_PRIVATE);
        // MAXPERI, which defaults to 6 when absent, tracks the highest custom period switched on.
        params.findViewById(R.id.toggleper7).performClick();
        params.findViewById(R.id.toggleper8).performClick();
        params.findViewById(R.id.toggleper10).performClick();
        // The 8th can follow the 7th, but the 10th cannot follow the 8th, so MAXPERI stays 8 and
        // the 10th's toggle is reset.
        assertEquals(8, prefs.getInt("MAXPERI", 6));
        assertFalse(((android.widget.ToggleButton) params.findViewById(R.id.toggleper10)).isChecked());
        params.findViewById(R.id.toggleper8).performClick();
        // Switching the 8th off lowers MAXPERI to 7.
        assertEquals(7, prefs.getInt("MAXPERI", 6));
        App.select(params, R.id.txtcustom1, 22);
        // Position 22 stores "23:00", the same p+1 rule as the period start hours.
        assertEquals("23:00", settings("periodocustoms1"));
        ((EditText) params.findViewById(R.id.lbDigiuno)).setText("Risveglio");
        ((EditText) params.findViewById(R.id.lbcustom1)).setText("Spuntino");

        // The switches.
        params.findViewById(R.id.btnChetoni).performClick();
        params.findViewById(R.id.btnInsulina).performClick();
        params.findViewById(R.id.btnShowDel).performClick();
        params.findViewById(R.id.btnautoserver).performClick();
        // The switches are stored as "S" or "N" as each is pressed.
        assertEquals("N|N|S|S", settings("chetoni", "insulina", "show_delete", "web_server_auto"));
        // Tab 1 is the ketone tab; with chetoni stored as "N" it is hidden.
        assertEquals(View.GONE, tabs.getTabWidget().getChildAt(1).getVisibility());
        // With insulin off, the insulin list button is disabled.
        assertFalse(params.findViewById(R.id.btnListaInsuline).isEnabled());
        // The show_delete switch is also kept in preferences, as the int edit_showdel.
        assertEquals(1, prefs.getInt("edit_showdel", 0));

        // Saved: the receive tab opens, and the period names are kept as the tab is left.
        params.salva(null);
        idle();
        assertEquals(params.getString(R.string.saved), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The OK on the "saved" alert moves the host to tab 2, the receive tab.
        assertEquals(2, tabs.getTabHost().getCurrentTab());
        // Setting the label texts alone did not store them; they reach preferences as the tab is
        // left.
        assertEquals("Risveglio", prefs.getString("digiuno", ""));
        assertEquals("Spuntino", prefs.getString("periodocustoms1", ""));

        // Another start reads them: no ketone tab; a new reading in mmol/L and g, without insulin,
        // in the periods as set (12:30 is still morning).
        TabMenuActivity again = Robolectric.buildActivity(TabMenuActivity.class).setup().get();
        // A fresh TabMenuActivity reads the stored chetoni "N" and hides the ketone tab from its
        // start.
        assertEquals(View.GONE, again.getTabWidget().getChildAt(1).getVisibility());
        AddResultActivity add = addResult(again);
        assertEquals("mmol/L", text(add, R.id.lbUmGlicemia));
        assertEquals("g", text(add, R.id.lbUmCarboidrati));
        assertFalse(add.findViewById(R.id.btnInsulina).isEnabled());
        add.findViewById(R.id.btnOra).performClick();
        idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The morning starts at 07:00 and the early afternoon at 13:00, so 12:30 is still mattino,
        // shown as "Mattino 07 - 13".
        time.updateTime(12, 30);
        time.onClick(time, DialogInterface.BUTTON_POSITIVE);
        idle();
        assertEquals("Mattino 07 - 13", text(add, R.id.txtPeriodo) + " " + text(add, R.id.txtPeriodoOre));
        ((EditText) add.findViewById(R.id.txtRisultato)).setText("5.5");
        add.findViewById(R.id.btnOk).performClick();
        // The reading is stored with its period key, 'mattino', and its value as typed.
        assertEquals(1, ChetoniTest.count("analisi='Glu' and risultato='5.5' and periodo='mattino'"));
        ParamsActivity reread = App.tab(again, 3);
        assertEquals("Anna", text(reread, R.id.txtNome));
        assertTrue(((android.widget.RadioButton) reread.findViewById(R.id.radioFemmina)).isChecked());
        assertEquals("Spuntino", text(reread, R.id.lbcustom1));
        assertTrue(((android.widget.ToggleButton) reread.findViewById(R.id.toggleper7)).isChecked());
        // Switching ketones back on shows the ketone tab again in the same host, with no restart.
        reread.findViewById(R.id.btnChetoni).performClick();
        assertEquals("S", settings("chetoni"));
        assertEquals(View.VISIBLE, again.getTabWidget().getChildAt(1).getVisibility());
    }

    @Test
    public void insulinNamesAreAddedTrimmedDeletedAndOfferedForAReading() {
        TabMenuActivity tabs = App.withSettings(1);
        ParamsActivity params = App.tab(tabs, 3);
        params.findViewById(R.id.btnListaInsuline).performClick();
        InsulinaActivity insuline = Robolectric.buildActivity(InsulinaActivity.class, next(params)).setup().get();
        EditText name = (EditText) insuline.findViewById(R.id.txtInsulina);
        // The name is trimmed before it is stored, so the list shows "Humalog".
        name.setText("  Humalog ");
        insuline.findViewById(R.id.btnOk).performClick();
        name.setText("Lantus");
        insuline.findViewById(R.id.btnOk).performClick();
        // A blank name adds nothing and clears the field.
        name.setText("   ");
        insuline.findViewById(R.id.btnOk).performClick();
        // A blank name is not stored, and the field is emptied.
        assertEquals("", name.getText().toString());
        assertEquals("[Humalog, Lantus]", insulins());
        TableLayout table = (TableLayout) insuline.findViewById(R.id.tblInsuline);
        // The table has one row per stored name.
        assertEquals(2, table.getChildCount());

        // Deleting asks first: "no" keeps the name, "yes" removes it from the table and the screen.
        ((TableRow) table.getChildAt(0)).getChildAt(1).performClick();
        // Each row's second cell is its delete control.
        idle();
        assertEquals(insuline.getString(R.string.delete_insulin), message());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("[Humalog, Lantus]", insulins());
        ((TableRow) table.getChildAt(0)).getChildAt(1).performClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("[Lantus]", insulins());
        assertEquals(1, table.getChildCount());
        // The remaining row's first cell holds the name.
        assertEquals("Lantus", ((TextView) ((TableRow) table.getChildAt(0)).getChildAt(0)).getText().toString());

        // A new reading's insulin picker lists them after "no insulin".
        AddResultActivity add = addResult(tabs);
        add.findViewById(R.id.btnInsulina).performClick();
        idle();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = picker.getListView().getAdapter();
        // Only Lantus is left, so the picker lists "no insulin" plus one name.
        assertEquals(2, items.getCount());
        assertEquals(add.getString(R.string.no_insulina), items.getItem(0).toString());
        assertEquals("Lantus", items.getItem(1).toString());
        // Item 1 is Lantus, and the button then shows the chosen name.
        shadowOf(picker).clickOnItem(1);
        idle();
        assertEquals("Lantus", text(add, R.id.btnInsulina));
    }

    /**
     * Names in _id order, formatted by List.toString, so "[]" when the table is empty.
     */
    private static String insulins() {
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select desc_insulina from t_insulina order by _id", null);
        java.util.List<String> names = new java.util.ArrayList<>();
        while (c.moveToNext()) {
            names.add(c.getString(0));
        }
        c.close();
        return names.toString();
    }

    @Test
    public void meterChoiceIsStoredAndShowsItsConnectionSpinners() {
        TabMenuActivity tabs = App.withSettings(1);
        ParamsActivity params = App.tab(tabs, 3);
        // With no meter stored, the chooser button shows and the meter spinner is hidden.
        assertEquals(View.VISIBLE, params.findViewById(R.id.btnnometer).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.txtMeter).getVisibility());

        // Leaving the chooser without a tap changes nothing; with no meter stored none is highlighted.
        MeterChooseActivity chooser = chooser(params);
        // text_field marks a row that is not highlighted; shape marks the stored meter.
        assertEquals(R.drawable.text_field, background(chooser, R.id.linearareo));
        chooser.finish();
        back(tabs, params, chooser);
        // finish() without a tap sets no result, so the meter column stays null, and settings()
        // appends a null as the text "null".
        assertEquals("null", settings("meter"));

        // An Aero meter: its connection type spinner and barcode, stored as they change.
        chooser = chooser(params);
        tap(chooser, "8");
        // The chooser answers with the meter number in the "metersel" extra.
        assertEquals(8, shadowOf(chooser).getResultIntent().getIntExtra("metersel", -1));
        back(tabs, params, chooser);
        assertEquals("8", settings("meter"));
        assertEquals(View.GONE, params.findViewById(R.id.btnnometer).getVisibility());
        // The meter spinner's position equals the meter number: 8 here, and later 10 and 3.
        assertEquals(8, ((android.widget.Spinner) params.findViewById(R.id.txtMeter)).getSelectedItemPosition());
        // Meters 8 and 13 show the Aero type spinner; 10 shows neither type spinner, and 3 shows
        // the non-Aero one.
        assertEquals(View.VISIBLE, params.findViewById(R.id.txtmeteraero).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.txtmeterNonaero).getVisibility());
        App.select(params, R.id.txtmeteraero, 1);
        App.type(params, R.id.editbarcode, "AB12");
        // The type spinner position and the typed barcode are stored at once, with no save.
        assertEquals("1|AB12", settings("areo_nfc_bt", "barcode_areo"));

        // The button is hidden now; its handler opens the chooser on the stored meter, highlighted.
        params.ChooseMeter(null);
        // The button is gone, so its handler is called directly; the chooser is built from the
        // intent that handler started.
        chooser = Robolectric.buildActivity(MeterChooseActivity.class, next(params)).setup().get();
        assertEquals(R.drawable.shape, background(chooser, R.id.linearareo));
        assertEquals(R.drawable.text_field, background(chooser, R.id.linearlx));
        tap(chooser, "13");
        back(tabs, params, chooser);
        assertEquals("13", settings("meter"));
        assertEquals(View.VISIBLE, params.findViewById(R.id.txtmeteraero).getVisibility());

        // The meter spinner: one with no type spinner, then a Bluetooth one with its own.
        App.select(params, R.id.txtMeter, 10);
        // Choosing a meter in the spinner stores it just as the chooser does.
        assertEquals("10", settings("meter"));
        assertEquals(View.GONE, params.findViewById(R.id.txtmeteraero).getVisibility());
        assertEquals(View.GONE, params.findViewById(R.id.txtmeterNonaero).getVisibility());
        App.select(params, R.id.txtMeter, 3);
        assertEquals(View.VISIBLE, params.findViewById(R.id.txtmeterNonaero).getVisibility());
        App.select(params, R.id.txtmeterNonaero, 1);
        // The non-Aero type position is stored in noareo_bt_btle.
        assertEquals("3|1", settings("meter", "noareo_bt_btle"));
    }

    private static int background(Activity activity, int id) {
        // The resource id the view's background drawable was created from, used to tell
        // highlighted rows from plain ones.
        return shadowOf(activity.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static void tap(MeterChooseActivity chooser, String row) {
        // Each row carries its meter number as a string view tag.
        chooser.findViewById(android.R.id.content).findViewWithTag(row).performClick();
    }

    /** The settings' meter button and the chooser it opens with the stored meter. */
    private static MeterChooseActivity chooser(ParamsActivity params) {
        // The chooser is built by hand from the intent the button started.
        params.findViewById(R.id.btnnometer).performClick();
        Intent intent = next(params);
        return Robolectric.buildActivity(MeterChooseActivity.class, intent).setup().get();
    }

    /** The chooser's answer reaches the settings, which then come back to the front. */
    private static void back(TabMenuActivity tabs, ParamsActivity params, MeterChooseActivity chooser) {
        App.tab(tabs, 2);
        // The chooser's own intent is passed as the request, with its result code and data; with
        // no result set the data is null.
        shadowOf(params).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(),
                shadowOf(chooser).getResultIntent());
        App.tab(tabs, 3);
    }

    /** The Glicemia tab's add button, and the reading screen it opens. */
    static AddResultActivity addResult(TabMenuActivity tabs) {
        TorroviaLiteActivity glicemia = App.tab(tabs, 0);
        idle();
        // menu_item3 is the glucose tab's add button; the reading screen is built from the intent
        // it started.
        glicemia.findViewById(R.id.menu_item3).performClick();
        return Robolectric.buildActivity(AddResultActivity.class, next(glicemia)).setup().get();
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Reads the message of the latest AlertDialog, so each call must follow the idle() that
        // shows that alert.
        return shadowOf(dialog).getMessage().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Columns of the settings row, joined with "|". */
    static String settings(String... columns) {
        // Only the first row is read. On an empty table moveToFirst fails and getString then
        // throws, and a column name not in the table gives getColumnIndex -1.
        Cursor c = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase()
                .rawQuery("select * from t_parametri", null);
        c.moveToFirst();
        StringBuilder values = new StringBuilder();
        for (String column : columns) {
            values.append(values.length() > 0 ? "|" : "").append(c.getString(c.getColumnIndex(column)));
        }
        c.close();
        return values.toString();
    }
}
