package it.torrovia.lite;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ListView;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExportsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Static state outlives a test in the host, and FileProvider keeps the external storage
        // folder it first saw, while each test has its own.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void backupAndShare() throws Exception {
        TorroviaLiteActivity glu = Readings.glucose(App.withSettings(1));
        Readings.add(glu, Readings.day(-40), 8, "95");
        Readings.add(glu, Readings.day(0), 13, "140");
        File copy = new File(Environment.getExternalStorageDirectory(), ".torrovia/backupdb/database_copy.dbglu");

        // without storage nothing is written, shown or offered
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        glu.findViewById(R.id.menu_item).performClick();
        App.idle();
        assertFalse(copy.exists());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Readings.next(glu));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        glu.findViewById(R.id.menu_item).performClick();
        App.idle();
        assertEquals("Backup Successful!", ShadowToast.getTextOfLatestToast());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select risultato from t_risultati order by data", null)) {
            assertEquals(2, c.getCount());
        }
        db.close();
        Intent chooser = Readings.next(glu);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("[content://it.torrovia.lite.provider/torrovia/backupdb/database_copy.dbglu]", uris.toString());
    }

    @Test
    public void importBringsBackTheBackup() throws Exception {
        TorroviaLiteActivity glu = Readings.glucose(App.withSettings(1));
        Readings.add(glu, Readings.day(-40), 8, "95");
        Readings.add(glu, Readings.day(0), 13, "140");
        glu.findViewById(R.id.menu_item).performClick();
        App.idle();
        File backup = new File(Environment.getExternalStorageDirectory(), ".torrovia/backupdb/database_copy.dbglu");
        File temp = new File(Environment.getExternalStorageDirectory(), ".torrovia/imported_glu.sqlite");

        // after the backup the user deletes the older reading from the list
        ListView list = (ListView) ((View) glu.findViewById(R.id.menufloat).getParent()).findViewById(android.R.id.list);
        App.await(() -> list.getCount() == 2, 10);
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        AddResultActivity edit = Robolectric.buildActivity(AddResultActivity.class, Readings.next(glu)).setup().get();
        edit.findViewById(R.id.btnDelete).performClick();
        App.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Readings.frame();
        assertEquals("[95 N deleted, 140 N]", Readings.rows().toString());

        // a file kept in mmol/L is refused, and nothing changes
        File other = new File(backup.getParent(), "other.dbglu");
        Files.copy(backup.toPath(), other.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("update t_parametri set um_glicemia = ?", new Object[]{"2"});
        db.close();
        TabMenuActivity opened = Robolectric.buildActivity(TabMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(other))).setup().get();
        assertEquals(app.getString(R.string.import_msg_diffUM), ShadowToast.getTextOfLatestToast());
        assertEquals("[95 N deleted, 140 N]", Readings.rows().toString());
        assertFalse(temp.exists());

        // the backup, as shared through the app's FileProvider, brings the deleted reading back
        opened = Robolectric.buildActivity(TabMenuActivity.class, new Intent(Intent.ACTION_VIEW,
                FileProvider.getUriForFile(app, "it.torrovia.lite.provider", backup))).setup().get();
        assertEquals("Import Successful!", ShadowToast.getTextOfLatestToast());
        assertEquals("[95 N, 140 N]", Readings.rows().toString());
        assertFalse(temp.exists());
        Intent restart = Readings.next(opened);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    /** Settings with the doctor's mail and the PID, a reading inside the diary's range and one after it. */
    private TorroviaLiteActivity diary() throws Exception {
        TabMenuActivity tabs = App.withSettings(1);
        ParamsActivity params = (ParamsActivity) tabs.getCurrentActivity();
        App.type(params, R.id.txtMailMedico, "doctor@example.org");
        App.type(params, R.id.txtPID, "PID42");
        TorroviaLiteActivity glu = Readings.glucose(tabs);
        Readings.add(glu, Readings.day(-5), 9, "110");
        Readings.add(glu, Readings.day(0), 13, "150");
        glu.findViewById(R.id.btnDaData).performClick();
        App.idle();
        Readings.pickDate(Readings.day(-10));
        glu.findViewById(R.id.btnAData).performClick();
        App.idle();
        Readings.pickDate(Readings.day(-2));
        return glu;
    }

    @Test
    public void diaryByMail() throws Exception {
        TorroviaLiteActivity glu = diary();
        glu.findViewById(R.id.menudia_item).performClick();
        App.idle();
        App.await(() -> shadowOf(glu).peekNextStartedActivity() != null, 10);

        Intent send = Readings.next(glu).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[doctor@example.org]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("[content://it.torrovia.lite.provider/torrovia/Mario_Rossi.html, "
                + "content://it.torrovia.lite.provider/torrovia/Mario_Rossi.csv, "
                + "content://it.torrovia.lite.provider/torrovia/Mario_Rossi.zip]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        File dir = new File(Environment.getExternalStorageDirectory(), ".torrovia");
        String day = new SimpleDateFormat("dd/MM/yyyy").format(Readings.day(-5).getTime());
        assertTrue(new File(dir, "diario.bmp").length() > 0);
        String xml = read(new File(dir, "Mario_Rossi.xml"));
        assertTrue(xml, xml.contains("<value>110</value>") && !xml.contains("150"));
        assertEquals(day + ",09:15,1,110\n", read(new File(dir, "AMD_Mario_Rossi.txt")));
        String html = read(new File(dir, "Mario_Rossi.html"));
        assertTrue(html, html.contains("110 mg/dL") && !html.contains("150"));
        String csv = read(new File(dir, "Mario_Rossi.csv"));
        assertTrue(csv, csv.startsWith("Mario;Rossi;mg/dL;15/1/1970;M;") && csv.contains(day + ";09:15;110;"));
        assertFalse(csv, csv.contains("150"));
        try (ZipFile zip = new ZipFile(new File(dir, "Mario_Rossi.zip"))) {
            assertEquals(xml, new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void diaryBySms() throws Exception {
        TorroviaLiteActivity glu = diary();
        glu.findViewById(R.id.menudia_item2).performClick();
        App.idle();

        Intent sms = Readings.next(glu);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("sms:", sms.getDataString());
        String day = new SimpleDateFormat("dd/MM/yyyy").format(Readings.day(-5).getTime());
        assertEquals("Mario Rossi PID42  , Glu: " + day + " 09:15 110 mg/dL", sms.getStringExtra("sms_body"));
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
