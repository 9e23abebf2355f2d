/*
 * Tests the app's exports and imports under Robolectric. They cover the database backup and the
 * intent that shares it, restoring a backup opened as a file or through content providers, and the
 * diary sent by mail or SMS together with the files it writes. Before each test, external storage
 * is mounted, storage permissions are granted and FileProvider's static cache is cleared, so share
 * URIs are built against the current test's storage folder. diary builds a common fixture of
 * settings, ketone and glucose readings and a date range, reusing ChetoniTest's helpers. Shared
 * serves one file under other apps' authorities for the import cases.
 */
package it.torrovia.lite;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.utility.Zip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class ExportsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void storage() {
        // Every test starts with storage mounted; some tests switch it to removed to check the
        // failure paths.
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
        // The fixed path where the backup is expected to land.
        File copy = new File(Environment.getExternalStorageDirectory(), ".torrovia/backupdb/database_copy.dbglu");

        // without storage nothing is written, shown or offered
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        glu.findViewById(R.id.menu_item).performClick();
        App.idle();
        assertFalse(copy.exists());
        // No toast at all, not even an error message.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(Readings.next(glu));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        glu.findViewById(R.id.menu_item).performClick();
        App.idle();
        assertEquals("Backup Successful!", ShadowToast.getTextOfLatestToast());
        // Opens the copy itself, read-only, to check that both readings were written.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(copy.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("select risultato from t_risultati order by data", null)) {
            assertEquals(2, c.getCount());
        }
        db.close();
        // The backup is offered through a chooser that wraps a multiple send. Its stream URI uses
        // the app's provider authority, and the path drops the storage folder's leading dot.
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
        // The temporary copy the import works on; every import path, refused or successful, must
        // leave it removed.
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
        // The reading is still stored, only marked as deleted; the import must undo that mark.
        assertEquals("[95 N deleted, 140 N]", Readings.rows().toString());

        // a file kept in mmol/L is refused, and nothing changes
        File other = new File(backup.getParent(), "other.dbglu");
        Files.copy(backup.toPath(), other.toPath());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(other.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Setting um_glicemia to 2 gives the copy a glucose unit that differs from the settings,
        // which the import refuses with the diffUM message.
        db.execSQL("update t_parametri set um_glicemia = ?", new Object[]{"2"});
        db.close();
        TabMenuActivity opened = Robolectric.buildActivity(TabMenuActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(other))).setup().get();
        assertEquals(app.getString(R.string.import_msg_diffUM), ShadowToast.getTextOfLatestToast());
        assertEquals("[95 N deleted, 140 N]", Readings.rows().toString());
        assertFalse(temp.exists());

        // another app's documents and mail attachments, as the documents UI and a mail app hand them on
        Robolectric.setupContentProvider(Shared.class, "com.android.externalstorage.documents");
        Robolectric.setupContentProvider(Shared.class, "com.android.email.attachments");
        Shared.file = backup;
        // With a .sqlite display name, the import takes nothing and shows no toast, so the
        // provided name, not the content, decides whether the file is accepted.
        Shared.name = "database_copy.sqlite";
        Uri attachment = Uri.parse("content://com.android.email.attachments/42");
        ShadowToast.reset();
        Robolectric.buildActivity(TabMenuActivity.class, new Intent(Intent.ACTION_VIEW, attachment)).setup();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("[95 N deleted, 140 N]", Readings.rows().toString());

        // the backup, opened from a file manager, the documents UI or a mail app, brings the deleted reading back
        Shared.name = "database_copy.dbglu";
        for (Uri uri : new Uri[]{Uri.fromFile(backup), attachment, Uri.parse("content://com.android.externalstorage.documents"
                + "/document/primary%3A.torrovia%2Fbackupdb%2Fdatabase_copy.dbglu")}) {
            Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/octet-stream");
            List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(view, 0);
            // Each source must resolve to exactly one handler, TabMenuActivity, for file and
            // content URIs with the generic binary type.
            assertEquals(uri.toString(), 1, handlers.size());
            assertEquals(TabMenuActivity.class.getName(), handlers.get(0).activityInfo.name);
            opened = Robolectric.buildActivity(TabMenuActivity.class, view).setup().get();
            assertEquals("Import Successful!", ShadowToast.getTextOfLatestToast());
            assertEquals("[95 N, 140 N]", Readings.rows().toString());
            assertFalse(temp.exists());
            SQLiteDatabase rows = new DatabaseHelper(app).getWritableDatabase();
            // Setting dt_cancel marks 95 as deleted again, so every URI in the loop starts from
            // the same state and must restore the reading on its own.
            rows.execSQL("update t_risultati set dt_cancel = ? where risultato = ?", new Object[]{1L, "95"});
            rows.close();
        }
        // After a successful import, the app restarts at the splash screen.
        Intent restart = Readings.next(opened);
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
    }

    /**
     * Settings with the doctor's mail and the PID, a reading inside the diary's range and one after
     * it, and two ketone readings inside it, entered on the ketone tab.
     */
    private TorroviaLiteActivity diary() throws Exception {
        TabMenuActivity tabs = App.withSettings(1);
        // After withSettings, the settings screen is the current tab.
        ParamsActivity params = (ParamsActivity) tabs.getCurrentActivity();
        App.type(params, R.id.txtMailMedico, "doctor@example.org");
        App.type(params, R.id.txtPID, "PID42");
        // Two ketone entries on the same day, four days back, so both fall inside the range set
        // below.
        ChetoniTest.enter(ChetoniTest.add(App.tab(tabs, 1)), Readings.day(-4), 8, 0, "0.9", "");
        ChetoniTest.enter(ChetoniTest.add(App.tab(tabs, 1)), Readings.day(-4), 20, 0, "1.2", "");
        TorroviaLiteActivity glu = Readings.glucose(tabs);
        // Five days back is inside the range from ten to two days back, while today's 150 falls
        // after it and must appear in no export.
        Readings.add(glu, Readings.day(-5), 9, "110");
        Readings.add(glu, Readings.day(0), 13, "150");
        glu.findViewById(R.id.btnDaData).performClick();
        App.idle();
        Readings.pickDate(Readings.day(-10));
        glu.findViewById(R.id.btnAData).performClick();
        App.idle();
        Readings.pickDate(Readings.day(-2));
        // The diary shows the range before it is sent: the mail task draws the diary's table.
        ListView days = (ListView) ((View) glu.findViewById(R.id.menufloatdia).getParent()).findViewById(android.R.id.list);
        App.await(() -> days.getCount() == 1, 10);
        return glu;
    }

    @Test
    public void diaryByMail() throws Exception {
        TorroviaLiteActivity glu = diary();

        // without storage the user is told, the wait ends and no mail is offered
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        glu.findViewById(R.id.menudia_item).performClick();
        App.idle();
        // The export runs as a task, so the test waits until its toast appears.
        App.await(() -> ShadowToast.getTextOfLatestToast() != null, 10);
        assertEquals(app.getString(R.string.parser_error), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(Readings.next(glu));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        glu.findViewById(R.id.menudia_item).performClick();
        App.idle();
        App.await(() -> shadowOf(glu).peekNextStartedActivity() != null, 10);

        Intent send = Readings.next(glu).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("[doctor@example.org]", Arrays.toString(send.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        // Only the HTML, CSV and ZIP are attached; the XML, the AMD text and the bitmap are
        // written to the folder but not attached.
        assertEquals("[content://it.torrovia.lite.provider/torrovia/Mario_Rossi.html, "
                + "content://it.torrovia.lite.provider/torrovia/Mario_Rossi.csv, "
                + "content://it.torrovia.lite.provider/torrovia/Mario_Rossi.zip]",
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM).toString());
        File dir = new File(Environment.getExternalStorageDirectory(), ".torrovia");
        String day = new SimpleDateFormat("dd/MM/yyyy").format(Readings.day(-5).getTime());
        assertTrue(new File(dir, "diario.bmp").length() > 0);
        String xml = read(new File(dir, "Mario_Rossi.xml"));
        // The in-range 110 is present and the out-of-range 150 is absent.
        assertTrue(xml, xml.contains("<value>110</value>") && !xml.contains("150"));
        // The AMD file holds exactly one line, for the single in-range glucose reading.
        assertEquals(day + ",09:15,1,110\n", read(new File(dir, "AMD_Mario_Rossi.txt")));
        String html = read(new File(dir, "Mario_Rossi.html"));
        assertTrue(html, html.contains("110 mg/dL") && !html.contains("150"));
        String csv = read(new File(dir, "Mario_Rossi.csv"));
        // The CSV opens with the patient header, then semicolon-separated rows of day, time and
        // value; ketone rows carry the tab's name in their type field.
        assertTrue(csv, csv.startsWith("Mario;Rossi;mg/dL;15/1/1970;M;") && csv.contains(day + ";09:15;110;"));
        assertFalse(csv, csv.contains("150"));
        String ketones = ";" + app.getString(R.string.tabChetoni) + ";";
        assertTrue(csv, csv.contains(";0.9" + ketones) && csv.contains(";1.2" + ketones));
        // The archive's first entry must match the XML byte for byte.
        try (ZipFile zip = new ZipFile(new File(dir, "Mario_Rossi.zip"))) {
            assertEquals(xml, new String(zip.getInputStream(zip.entries().nextElement()).readAllBytes(), "UTF-8"));
        }
    }

    @Test
    public void zipOfAMissingFileFails() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), ".torrovia");
        dir.mkdirs();
        File xml = new File(dir, "Mario_Rossi.xml");
        Files.write(xml.toPath(), "<diary/>".getBytes("UTF-8"));
        // the second file is gone: the archive's caller is told
        String[] files = {xml.getPath(), new File(dir, "gone.xml").getPath()};
        // Zip.compress passes on the FileNotFoundException for the missing second file instead of
        // skipping it.
        assertThrows(FileNotFoundException.class, () -> Zip.compress(files, new File(dir, "Mario_Rossi.zip").getPath()));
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
        // The SMS body holds the name, the PID and only the in-range glucose reading; the double
        // space before the comma is part of the expected text.
        assertEquals("Mario Rossi PID42  , Glu: " + day + " 09:15 110 mg/dL", sms.getStringExtra("sms_body"));
    }

    /** Another app's provider: one file, under the name a test gives. */
    public static class Shared extends ContentProvider {
        /**
         * Static, so a test can set them before the provider instance that Robolectric builds
         * serves them.
         */
        static File file;
        static String name;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Returns only the display-name column, from which the import judges the file; the
            // URI, projection and selection are ignored.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
            cursor.addRow(new Object[]{name});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the same file read-only for every URI and whatever mode is asked.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Gives no MIME type; the tests set the type on the intent themselves.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Reads a whole file as UTF-8 text for the substring checks.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
