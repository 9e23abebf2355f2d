/*
 * Shows the stored glucose readings in a list filtered by a date range, and exports the same range
 * as an SMS text or as mail attachments. The from and to calendars are the shared state: the two
 * date fields and one date picker listener set them, updateDisplay restarts the cursor loader, and
 * onCreateLoader turns them into a query on the content provider. The SMS action builds its text
 * on the calling thread. The mail action runs BackgroundMail, which captures the on-screen table
 * as an image, writes XML, plain text, CSV and HTML files plus a zip to a hidden folder on
 * external storage, and passes their FileProvider URIs to a send chooser. Each export helper opens
 * its own database helper, reads the first row of t_parametri for settings and closes the
 * connection before returning.
 */
package it.torrovia.lite;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import dmax.dialog.SpotsDialog;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.DiarioListAdapter;
import it.torrovia.lite.db.TorroviaProvider;
import it.torrovia.utility.MarshMallowPermission;
import it.torrovia.utility.Utility;
import it.torrovia.utility.Zip;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The loader and the exporters query t_risultati rows whose data and ora columns hold epoch
 * milliseconds, formatted here with SimpleDateFormat in the device time zone; the lint suppression
 * covers formatters built without an explicit locale.
 */
@SuppressLint("SimpleDateFormat")
public class DiarioFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Tells the shared date listener which field the picked date belongs to (FROM_DIALOG 0 or
     * TO_DIALOG 1); each date field's click handler sets it just before opening its picker, and
     * updateDisplay reads it.
     */
    private int DIALOG_TYPE = 0;
    private final static int FROM_DIALOG = 0;
    private final static int TO_DIALOG = 1;
    /**
     * Settings file "Torrovia", read for the period names (keys such as digiuno or
     * periodocustoms1, falling back to string resources) and for MAXPERI, read with default 6,
     * whose values 6 to 10 select how many periods are shown.
     */
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    /**
     * Checked before the mail export, which writes to external storage.
     */
    private MarshMallowPermission marshMallowPermission;

    /**
     * Start and end date fields showing from and to as dd-MM-yyyy; tapping either opens a date
     * picker.
     */
    EditText da_data;
    EditText a_data;
    /**
     * Header labels for up to ten periods; settaPeri fills their text and, in landscape, hides
     * those from per7 onward that exceed MAXPERI.
     */
    TextView per1;
    TextView per2;
    TextView per3;
    TextView per4;
    TextView per5;
    TextView per6;
    TextView per7;
    TextView per8;
    TextView per9;
    TextView per10;

    /**
     * Layout whose drawing cache becomes the image file in the mail export.
     */
    LinearLayout prova;

    /**
     * The hosting activity, stored in onCreate; the mail task uses it off the main thread for
     * database helpers and FileProvider URIs.
     */
    Context parentContext;
    /**
     * Reassigned by each export helper that opens the database and closed by that helper before it
     * returns, so between calls these hold a closed connection or nothing.
     */
    SQLiteDatabase dbr;
    DatabaseHelper dh;

    /**
     * sdf gives the dd-MM-yyyy text for the date fields, the HTML day keys and the XML dates; the
     * CSV, SMS and text exports declare their own dd/MM/yyyy formatter locally instead.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Clock formats: with seconds for the XML hour element, without seconds for the CSV, SMS and
     * text exports.
     */
    SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss");
    SimpleDateFormat sdf_hour_nosec = new SimpleDateFormat("HH:mm");
    SimpleDateFormat sdf_parse = new SimpleDateFormat("dd-MM-yyyyHH:mm");
    SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * fab1 starts the mail export and fab2 the SMS; the whole menu is hidden while the list
     * scrolls.
     */
    private FloatingActionButton fab1, fab2;
    private FloatingActionMenu floatMenu;
    /**
     * Selected range: from starts one month before now and to starts at now. The loader copies
     * only their date fields, while every exporter overwrites their hour, minute and second in
     * place and leaves the milliseconds as they were.
     */
    Calendar from, to;
    /**
     * Progress dialog made by _showSpinner and dismissed by the mail task through runOnUiThread.
     */
    public SpotsDialog waitSpinner;

    /**
     * Created with no cursor; onLoadFinished and onLoaderReset swap cursors into it.
     */
    private DiarioListAdapter adapter;

    /**
     * Raw unit code from t_parametri, read in onCreate: "1" is shown as mg/dL and any other value
     * as mmol/L. It stays null when the table has no row, and onCreateView then skips the unit
     * label.
     */
    String um_glicemia;

    /**
     * One listener serves both pickers. It builds a calendar from the current moment with the
     * picked year, month and day, so the time of day is the moment of picking, and updateDisplay
     * routes it by DIALOG_TYPE. monthOfYear is zero-based like Calendar.MONTH, so it is set
     * unchanged.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            Calendar date = Calendar.getInstance();
            date.set(Calendar.YEAR, year);
            date.set(Calendar.MONTH, monthOfYear);
            date.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            updateDisplay(date);
        }
    };

    /**
     * In landscape the activity's indicator is hidden, and any exception from the cast or the view
     * is swallowed. In portrait it is shown with no catch, so this branch expects a
     * TorroviaLiteActivity host.
     */
    @Override
    public void onStart() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            try {
                TorroviaLiteActivity activity = (TorroviaLiteActivity) getActivity();
                activity.mIndicator.setVisibility(View.GONE);
            } catch (Exception e) {

            }
        } else {
            TorroviaLiteActivity activity = (TorroviaLiteActivity) getActivity();
            activity.mIndicator.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    /**
     * Reads the unit code, sets the default range and starts the loader before any view exists;
     * onCreateView later reads um_glicemia, from and to.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        parentContext = this.getActivity();
        preferences = this.getActivity().getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
        editor = preferences.edit();

        marshMallowPermission = new MarshMallowPermission(getActivity());

        // Local helper and connection, separate from the dh and dbr fields and closed right after
        // the unit is read.
        DatabaseHelper db = new DatabaseHelper(this.getActivity());
        //ottengo la connessione
        SQLiteDatabase dbr = db.getReadableDatabase();
        String temp = "select um_glicemia from t_parametri";
        Cursor cursor = null;
        cursor = dbr.rawQuery(temp, null);
        // Only the first row counts; with no row, um_glicemia keeps its null.
        if (cursor.moveToNext()) {
            um_glicemia = cursor.getString(cursor.getColumnIndex("um_glicemia"));
        }
        cursor.close();
        dbr.close();
        db.close();

        // These local arrays named from and to hide the Calendar fields of the same names until
        // the method ends, which is why the range lines below go through this. Together they map
        // the cursor column data to the R.id.data view for the adapter.
        String[] from = new String[]{
                "data"
        };

        int[] to = new int[]{
                R.id.data,};

        // Example: opened at 10:00 on the 15th of a month, from becomes 10:00 on the 15th of the
        // previous month and to stays at 10:00 of that day. Calendar.add clamps a day the previous
        // month lacks to that month's last day.
        this.from = Calendar.getInstance();
        this.from.add(Calendar.MONTH, -1);
        this.to = Calendar.getInstance();


        // When no loader with id 0 exists yet, initLoader calls onCreateLoader straight away, and
        // that reads from and to, so they must be set first. updateDisplay restarts this same id
        // 0.
        getLoaderManager().initLoader(0, null, this);

        // The adapter gets the application context and a null cursor; from and to here are the
        // local arrays, not the calendars.
        adapter = new DiarioListAdapter(this.getActivity().getApplicationContext(), R.layout.list_item_diario, null, from, to);
        setListAdapter(adapter);


    }


    /**
     * Re-applies the labels and the landscape visibility after a configuration change that does
     * not recreate the fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        settaPeri();
    }

    /**
     * Needs the per views from onCreateView; it is called there, from onResume and after a
     * configuration change. Each label takes its name from preferences and falls back to the
     * string resource.
     */
    public void settaPeri() {
        per1.setText(preferences.getString("digiuno", getString(R.string.digiuno)));
        per2.setText(preferences.getString("mattino", getString(R.string.mattino)));
        per3.setText(preferences.getString("primo_pomeriggio", getString(R.string.primo_pomeriggio)));
        per4.setText(preferences.getString("tardo_pomeriggio", getString(R.string.tardo_pomeriggio)));
        per5.setText(preferences.getString("sera", getString(R.string.sera)));
        per6.setText(preferences.getString("notte", getString(R.string.notte)));
        per7.setText(preferences.getString("periodocustoms1", getString(R.string.custom7)));
        per8.setText(preferences.getString("periodocustoms2", getString(R.string.custom8)));
        per9.setText(preferences.getString("periodocustoms3", getString(R.string.custom9)));
        per10.setText(preferences.getString("periodocustoms4", getString(R.string.custom10)));

        // Visibility changes only in landscape. In portrait, and for a MAXPERI outside 6 to 10,
        // per7 to per10 keep their current visibility. Example: MAXPERI 8 shows per7 and per8 and
        // hides per9 and per10.
        if (this.getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (preferences.getInt("MAXPERI", 6) == 6) {
                per7.setVisibility(View.GONE);
                per8.setVisibility(View.GONE);
                per9.setVisibility(View.GONE);
                per10.setVisibility(View.GONE);
            } else if (preferences.getInt("MAXPERI", 6) == 7) {
                per7.setVisibility(View.VISIBLE);
                per8.setVisibility(View.GONE);
                per9.setVisibility(View.GONE);
                per10.setVisibility(View.GONE);
            } else if (preferences.getInt("MAXPERI", 6) == 8) {
                per7.setVisibility(View.VISIBLE);
                per8.setVisibility(View.VISIBLE);
                per9.setVisibility(View.GONE);
                per10.setVisibility(View.GONE);
            } else if (preferences.getInt("MAXPERI", 6) == 9) {
                per7.setVisibility(View.VISIBLE);
                per8.setVisibility(View.VISIBLE);
                per9.setVisibility(View.VISIBLE);
                per10.setVisibility(View.GONE);
            } else if (preferences.getInt("MAXPERI", 6) == 10) {
                per7.setVisibility(View.VISIBLE);
                per8.setVisibility(View.VISIBLE);
                per9.setVisibility(View.VISIBLE);
                per10.setVisibility(View.VISIBLE);
            }
        }


    }

    /**
     * The title argument is not used. A new dialog is built only when none is showing; otherwise
     * the message goes to the showing one through changeState. Exceptions are logged with their
     * message.
     */
    public void _showSpinner(String title, String message) {

        try {
            if (waitSpinner == null || !waitSpinner.isShowing()) {
                waitSpinner = new SpotsDialog(getActivity(), R.style.Custom);
                waitSpinner.setMessage(message);
                waitSpinner.show();
            } else {
                changeState(message);
            }
        } catch (Exception e) {
            Log.e("ERR", e.getMessage());
        }
    }

    /**
     * Posts to the UI thread, finds the R.id.title view inside the spinner and sets the text; any
     * failure, such as a null waitSpinner, is caught and dropped.
     */
    private void changeState(final String state) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    TextView tv = (TextView) waitSpinner.findViewById(R.id.title);
                    tv.setText(state);
                } catch (Exception e) {
                    Log.d("", "");
                }
            }
        });
    }

    /**
     * Refreshes the labels whenever the fragment resumes, so names edited in preferences elsewhere
     * appear.
     */
    @Override
    public void onResume() {
        settaPeri();
        super.onResume();
    }

    /**
     * All views are looked up here, so settaPeri and the date handlers only work after this has
     * run.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.diario, container, false);
        prova = (LinearLayout) v.findViewById(R.id.tabella);
        floatMenu = (FloatingActionMenu) v.findViewById(R.id.menufloatdia);
        fab1 = (FloatingActionButton) v.findViewById(R.id.menudia_item);
        fab2 = (FloatingActionButton) v.findViewById(R.id.menudia_item2);


        // SMS action; the menu closes after the messaging screen has been started.
        fab2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("FLOATMENU", "fab2 click");
                sendSMS();
                floatMenu.close(true);
            }
        });

        // Mail action. When storage permission is missing and requestPermissionForExternalStorage
        // returns false, the app's settings page opens and no mail is built; when it returns true,
        // the export goes on at once.
        fab1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("FLOATMENU", "fab3 click");

                if (marshMallowPermission.checkStoragePermission() == false) {
                    Log.d("DiarioFragment", "checkStoragePermission -> call requestPermissionForExternalStorage");
                    if (marshMallowPermission.requestPermissionForExternalStorage() == false) {
                        Intent i = new Intent();
                        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        i.setData(Uri.fromParts("package", parentContext.getPackageName(), null));
                        startActivity(i);
                        return;
                    }
                }
                _sendMail();
                floatMenu.close(true);
            }
        });

        per1 = (TextView) v.findViewById(R.id.txtdiaper1);
        per2 = (TextView) v.findViewById(R.id.txtdiaper2);
        per3 = (TextView) v.findViewById(R.id.txtdiaper3);
        per4 = (TextView) v.findViewById(R.id.txtdiaper4);
        per5 = (TextView) v.findViewById(R.id.txtdiaper5);
        per6 = (TextView) v.findViewById(R.id.txtdiaper6);
        per7 = (TextView) v.findViewById(R.id.txtdiaper7);
        per8 = (TextView) v.findViewById(R.id.txtdiaper8);
        per9 = (TextView) v.findViewById(R.id.txtdiaper9);
        per10 = (TextView) v.findViewById(R.id.txtdiaper10);
        settaPeri();

        da_data = (EditText) v.findViewById(R.id.btnDaData);
        a_data = (EditText) v.findViewById(R.id.btnAData);

        // The unit label is set only when onCreate found a unit code.
        TextView txtum = (TextView) v.findViewById(R.id.txtUm);
        if (um_glicemia != null)
            txtum.setText(getResources().getString(R.string.um) + " [" + (um_glicemia.equals("1") ? "mg/dL" : "mmol/L") + "]");
        // Shows the end date; the handler below opens a picker preset to that date.
        a_data.setText(sdf.format(to.getTime()));
        a_data.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before the dialog opens so the shared listener writes into to and a_data.
                DIALOG_TYPE = TO_DIALOG;
                new DatePickerDialog(DiarioFragment.this.getActivity(), mDateSetListener, to
                        .get(Calendar.YEAR), to.get(Calendar.MONTH), to
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });

        da_data.setText(sdf.format(from.getTime()));
        da_data.setOnClickListener(new OnClickListener() {



            @Override
            public void onClick(View v) {
                // Same for the start field: the listener will write into from and da_data.
                DIALOG_TYPE = FROM_DIALOG;
                new DatePickerDialog(DiarioFragment.this.getActivity(), mDateSetListener, from
                        .get(Calendar.YEAR), from.get(Calendar.MONTH), from
                        .get(Calendar.DAY_OF_MONTH)).show();
            }
        });


        return v;
    }

    /**
     * Builds the text on the calling thread, then opens an sms: view intent that carries the text
     * in the sms_body extra and has no recipient.
     */
    private void sendSMS() {
        Intent sendIntent = new Intent(Intent.ACTION_VIEW);
        sendIntent.setData(Uri.parse("sms:"));
        String messagetoSend = createSMSfromDb();
        sendIntent.putExtra("sms_body", messagetoSend);
        startActivity(sendIntent);
    }

    /**
     * Posts the toast to the UI thread, so the mail task can call it from its worker thread.
     */
    private void showMessage(final String v) {

        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(DiarioFragment.this.getActivity(), v, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Shows the spinner with its progress text, then starts the export. runOnUiThread runs at once
     * when the caller is already on the UI thread, as a click handler is.
     */
    private void _sendMail() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                _showSpinner("", "");
                changeState("Generating e-mail content");
            }
        });
        // A new task each time, since an AsyncTask instance can execute only once.
        new BackgroundMail().execute("");
    }

    /**
     * All work happens in doInBackground. The other callbacks are empty, and onPostExecute ignores
     * the returned "Executed" or "Failed".
     */
    private class BackgroundMail extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        ;

        @Override
        protected String doInBackground(String... urls) {


            // Reads the settings row once. This cursor stays open until mail_medico has been read
            // below, while each exporter opens a helper of its own.
            DatabaseHelper dh = new DatabaseHelper(parentContext);
            SQLiteDatabase dbr = dh.getReadableDatabase();
            String temp = "select * from t_parametri";
            Cursor cursor = null;
            cursor = dbr.rawQuery(temp, null);
            // The result of moveToNext is not checked. If nome is null, trim throws before the
            // assignment and both names stay empty; if only cognome is null, nome is kept and
            // cognome becomes empty. The names build the file names, so empty names give files
            // such as _.xml.
            cursor.moveToNext();
            String nome = "";
            String cognome = "";
            try {
                nome = cursor.getString(cursor.getColumnIndex("nome")).trim();
                cognome = cursor.getString(cursor.getColumnIndex("cognome")).trim();
            } catch (Exception e) {
                cognome = "";
            }
            // The image is taken from the prova layout before any file is written.
            Bitmap b = getScreenViewBitmap(prova);
            File fa = null;
            File file = null;
            File xlsfile = null;
            File zipfile = null;
            try {
                // When storage is not mounted nothing is written and the files stay null, which
                // leads to the failure branch below.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    // We can read and write the media

                    File path = Environment.getExternalStorageDirectory();
                    // Hidden folder .torrovia at the storage root, created on first use.
                    File f = new File(path, ".torrovia");
                    if (!f.exists()) {
                        f.mkdirs();
                    }

                    // Despite the .bmp name, the bitmap is compressed as PNG; PNG is lossless, so
                    // the quality value 100 has no effect.
                    File fb = new File(f, "diario.bmp");
                    if (!fb.exists()) {
                        fb.createNewFile();
                    }
                    FileOutputStream out = new FileOutputStream(fb);
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();

                    // Each run overwrites the file from an earlier run because FileWriter
                    // truncates; createNewFile only makes an empty file when none exists.
                    String xmlout = createXmlFromDb();
                    File xmlfile = new File(f, nome + "_" + cognome + ".xml");
                    if (!xmlfile.exists()) {
                        xmlfile.createNewFile();
                    }
                    FileWriter fw = new FileWriter(xmlfile);
                    fw.write(xmlout);
                    fw.close();

                    // The text export, attached below only when the device language is Italian.
                    fa = new File(f, "AMD_" + nome + "_" + cognome + ".txt");
                    if (!fa.exists()) {
                        fa.createNewFile();
                    }
                    xmlout = createAMDfromDb();
                    fw = new FileWriter(fa);
                    fw.write(xmlout);
                    fw.close();

                    // Semicolon-separated text from createXLSfromdb, stored under a .csv name.
                    file = new File(f, nome + "_" + cognome + ".csv");
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    xmlout = createXLSfromdb();
                    fw = new FileWriter(file);
                    fw.write(xmlout);
                    fw.close();

                    // The HTML page; this reference also serves as the success flag checked after
                    // the try.
                    xlsfile = new File(f, nome + "_" + cognome + ".html");
                    if (!xlsfile.exists()) {
                        xlsfile.createNewFile();
                    }
                    xmlout = createHtmlFromdb();
                    fw = new FileWriter(xlsfile);
                    fw.write(xmlout);
                    fw.close();

                    Log.d("LING", Locale.getDefault().getISO3Language());

                    // Zip.compress receives the XML path and the archive path; the archive is
                    // attached only when checkParams passes.
                    zipfile = new File(f, nome + "_" + cognome + ".zip");
                    if (!zipfile.exists()) {
                        zipfile.createNewFile();
                    }
                    Zip.compress(xmlfile.getAbsolutePath(), zipfile.getAbsolutePath());
                }
            } catch (Exception e) {
                // A failure anywhere in the writing drops the page and archive references.
                xlsfile = null;
                zipfile = null;
                e.printStackTrace();
            }
            // A single intent carries several attachments.
            Intent i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
            //mail medico
            String[] tos = null;
            // The recipient is the mail_medico column when it is set; otherwise an empty recipient
            // array is passed.
            if (cursor.getString(cursor.getColumnIndex("mail_medico")) != null)
                tos = new String[]{cursor.getString(cursor.getColumnIndex("mail_medico"))};
            else
                tos = new String[]{};
            // The settings cursor and connection close only now, after the recipient has been read
            // from them.
            cursor.close();
            dbr.close();
            dh.close();
            // Without storage, or after a failure in the writing, there is nothing to attach: the
            // spinner goes, the user is told, and no mail is offered.
            if (xlsfile == null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        waitSpinner.dismiss();
                    }
                });
                showMessage(getString(R.string.parser_error));
                return "Failed";
            }

            // Fixed subject and a text/html type for the whole bundle.
            i.putExtra(Intent.EXTRA_EMAIL, tos);
            i.putExtra(Intent.EXTRA_SUBJECT, "Sample mail");
            i.setType("text/html");

            ArrayList<Uri> uris = new ArrayList<>();
            // The authority string must match the FileProvider declared for the app, and the
            // .torrovia folder must lie within its configured paths, or getUriForFile throws
            // IllegalArgumentException. Attachment order: HTML, CSV, then the optional text file
            // and archive.
            Uri uri = FileProvider.getUriForFile(parentContext, "it.torrovia.lite.provider", xlsfile);
            uris.add(uri);

            uri = FileProvider.getUriForFile(parentContext, "it.torrovia.lite.provider", file);
            uris.add(uri);

            /*Add amd Italian only*/
            if (Locale.getDefault().getISO3Language().equals("ita")) {
                uri = FileProvider.getUriForFile(parentContext, "it.torrovia.lite.provider", fa);
                uris.add(uri);
            }
            // Opens the database again; nome, cognome, data_nascita and mail_medico must all be
            // non-null for the archive to be attached.
            if (checkParams()) {
                uri = FileProvider.getUriForFile(parentContext, "it.torrovia.lite.provider", zipfile);
                uris.add(uri);
            }

            // The spinner is dismissed before the chooser opens.
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    waitSpinner.dismiss();
                }
            });
            // The attachments go as a list of content URIs under EXTRA_STREAM.
            i.putExtra(Intent.EXTRA_STREAM, uris);
            startActivity(Intent.createChooser(i, "Send mail client :"));
            return "Executed";
        }

        ;

        @Override
        protected void onPostExecute(String result) {
        }

        ;

        @Override
        protected void onProgressUpdate(Void... values) {
        }

        ;
    }

    /**
     * Enables the drawing cache and measures the view with unspecified width and height, so it
     * reports the size its content asks for. It then builds the cache and creates the bitmap from
     * it before disabling the cache again.
     */
    private Bitmap getScreenViewBitmap(View v) {
        v.setDrawingCacheEnabled(true);
        v.measure(MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0,
                MeasureSpec.UNSPECIFIED));
        v.buildDrawingCache(true);
        Bitmap b = Bitmap.createBitmap(v.getDrawingCache());
        v.setDrawingCacheEnabled(false);

        return b;
    }

    /**
     * Builds the list query for loader id 0 from the selected range.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {

        // risultato is read under the alias media, the column name the list adapter sees.
        String[] projection = new String[]{
                "_id",
                "data",
                "periodo",
                "commento",
                "carboidrati",
                "insulina",
                "dose",
                "evento",
                "ora",
                "risultato as media",
                "dt_cancel"
        };
        // Copies only the date of from into a fresh calendar at midnight, so the shared calendar
        // is left as it is and the time that came with the picked date is ignored.
        Calendar c_from = Calendar.getInstance();
        c_from.set(Calendar.YEAR, from.get(Calendar.YEAR));
        c_from.set(Calendar.MONTH, from.get(Calendar.MONTH));
        c_from.set(Calendar.DAY_OF_MONTH, from.get(Calendar.DAY_OF_MONTH));
        c_from.set(Calendar.HOUR_OF_DAY, 0);
        c_from.set(Calendar.SECOND, 0);
        c_from.set(Calendar.MINUTE, 0);
        c_from.set(Calendar.MILLISECOND, 0);

        // The end is the last millisecond of the to day, so readings at any time that day match.
        // Example: with the same day as start and end, and no clock change that day, the span runs
        // from 00:00:00.000 to 23:59:59.999, which is 86,399,999 ms.
        Calendar c_to = Calendar.getInstance();
        c_to.set(Calendar.YEAR, to.get(Calendar.YEAR));
        c_to.set(Calendar.MONTH, to.get(Calendar.MONTH));
        c_to.set(Calendar.DAY_OF_MONTH, to.get(Calendar.DAY_OF_MONTH));
        c_to.set(Calendar.HOUR_OF_DAY, 23);
        c_to.set(Calendar.MINUTE, 59);
        c_to.set(Calendar.SECOND, 59);
        c_to.set(Calendar.MILLISECOND, 999);

        Log.i("da_data", "" + c_from.getTime().getTime());
        Log.i("a_data", "" + c_to.getTime().getTime());

        // A row must be a glucose reading (analisi 'Glu'), have a result other than -1, 999 or
        // empty, fall within the bounds and carry no dt_cancel mark; the bounds go into the SQL as
        // plain millisecond numbers.
        String selection = "analisi='Glu' and risultato not in ('-1','999', '') and data >= " + c_from.getTime().getTime() + " and data <=" + c_to.getTime().getTime() + " and dt_cancel is null";

        // Newest readings first.
        CursorLoader cl = new CursorLoader(getActivity(), TorroviaProvider.CONTENT_URI, projection, selection, null, "data desc");
        return cl;
    }

    /**
     * The loader owns the cursor, so swapCursor's old cursor is not closed here. A scroll listener
     * is set on every load; it hides the floating menu while the list moves and shows it again
     * when scrolling stops.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        getListView().setOnScrollListener(
                new AbsListView.OnScrollListener() {

                    @Override
                    public void onScrollStateChanged(AbsListView view,
                                                     int scrollState) {
                        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                            Log.i("a", "scrolling stopped...");
                            floatMenu.setVisibility(View.VISIBLE);
                        } else {
                            Log.i("a", "scrolling start...");
                            floatMenu.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onScroll(AbsListView view,
                                         int firstVisibleItem, int visibleItemCount,
                                         int totalItemCount) {
                    }
                });

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        adapter.swapCursor(null);
    }

    /**
     * Writes the picked date into the field chosen by DIALOG_TYPE and into its calendar, then
     * restarts loader 0 so the list follows. A start later than the end is accepted and the query
     * then matches no rows.
     */
    private void updateDisplay(Calendar date) {
        switch (DIALOG_TYPE) {
            case FROM_DIALOG: {
                da_data.setText(sdf.format(date.getTime()));
                // setTime copies the whole instant; the time of day that comes with it is dropped
                // later by the day bounds in onCreateLoader.
                from.setTime(date.getTime());
                break;
            }
            case TO_DIALOG: {
                a_data.setText(sdf.format(date.getTime()));
                to.setTime(date.getTime());
                break;
            }
        }
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Builds an HTML page with one header row (the date, then one column per shown period) and one
     * row per day. Readings are grouped by the period that Utility.getperiodforDiario assigns from
     * their ora and data values. A cell holds "-" when empty, otherwise each reading with its
     * unit, joined by <br>.
     */
    private String createHtmlFromdb() {
        dh = new DatabaseHelper(parentContext);
        //il primo step è ottenere il database con cui lavorare
        dbr = dh.getReadableDatabase();
        final String html = "<html>";
        String body = html + " <meta http-equiv=Content-Type content=text/html; charset=utf-8 /> <head> <style type=text/css> td.ris { border-width: 1px; padding: 3px; border-style: solid; border-color: white; background-color: #D8D8D8; text-align:center; } td.head { border-width: 1px; padding: 3px; border-style: solid; border-color: white; background-color: #009900; color :white; text-align :center;} </style> </head> <body>";
        //apro il recorset sul database
        String s = "select * from t_parametri";
        Cursor c = null;
        c = dbr.rawQuery(s, null);
        c.moveToNext();
        String sesso = c.getString(c.getColumnIndex("sesso"));
        // This local um_glicemia holds the unit label and hides the field of the same name, which
        // holds the raw code.
        String um_glicemia = c.getString(c.getColumnIndex("um_glicemia")).equals("1") ? "mg/dL" : "mmol/L";
        String digiuno = c.getString(c.getColumnIndex("digiuno"));
        // A period start stored as 24:00 is rewritten as 00:00.
        if (digiuno.equals("24:00")) digiuno = "00:00";
        String mattino = c.getString(c.getColumnIndex("mattino"));
        if (mattino.equals("24:00")) mattino = "00:00";
        String primo_pomeriggio = c.getString(c.getColumnIndex("primo_pomeriggio"));
        if (primo_pomeriggio.equals("24:00")) primo_pomeriggio = "00:00";
        String tardo_pomeriggio = c.getString(c.getColumnIndex("tardo_pomeriggio"));
        if (tardo_pomeriggio.equals("24:00")) tardo_pomeriggio = "00:00";
        String sera = c.getString(c.getColumnIndex("sera"));
        if (sera.equals("24:00")) sera = "00:00";
        String notte = c.getString(c.getColumnIndex("notte"));
        if (notte.equals("24:00")) notte = "00:00";

        Resources res = getResources();

        c.close();
        // Sets the shared calendars to whole days in place, which the later exports also see; the
        // list is unaffected because the loader builds its own bounds.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // Sorted by data ascending and, for equal data, by ora descending, so all readings of a
        // day arrive together, which the grouping loop below relies on.
        c = dbr.rawQuery("select * from t_risultati  where data >=" + this.from.getTime().getTime() + " and data<= " + this.to.getTime().getTime() + " and analisi='Glu' and risultato!='' and dt_cancel is null order by data,ora desc", null);
        body += " <table  style=background-color:white; border-width: 1px; border-spacing: 3px; border-style: outset; border-color: white; border-collapse: separate; border=1>" +
                "<tr >" +
                " <td class=head >" + res.getString(R.string.data) + "</td>";
        //periodi
        body += "<td class=head >" + preferences.getString("digiuno", getString(R.string.digiuno)) + "</td>" +
                " <td class=head >" + preferences.getString("mattino", getString(R.string.mattino)) + "</td>" +
                " <td class=head >" + preferences.getString("primo_pomeriggio", getString(R.string.primo_pomeriggio)) + "</td>" +
                " <td class=head >" + preferences.getString("tardo_pomeriggio", getString(R.string.tardo_pomeriggio)) + "</td>" +
                " <td class=head >" + preferences.getString("sera", getString(R.string.sera)) + "</td>" +
                " <td class=head >" + preferences.getString("notte", getString(R.string.notte)) + "</td>";

        // MAXPERI 7 to 10 adds the first one to four custom period names; with 6 or any other
        // value, only the six fixed columns follow the date.
        if (preferences.getInt("MAXPERI", 6) == 7) {
            body += "<td class=head >" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</td>";
        }

        if (preferences.getInt("MAXPERI", 6) == 8) {
            body += "<td class=head >" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</td>";

        }

        if (preferences.getInt("MAXPERI", 6) == 9) {
            body += "<td class=head >" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms3", getString(R.string.custom9)) + "</td>";
        }

        if (preferences.getInt("MAXPERI", 6) == 10) {
            body += "<td class=head >" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms3", getString(R.string.custom9)) + "</td>";
            body += "<td class=head >" + preferences.getString("periodocustoms4", getString(R.string.custom10)) + "</td>";
        }

        body += "</tr>";

        // ultimo_giorno holds the day being filled and is "" before the first reading; each
        // accumulator below holds one cell of that day.
        String ultimo_giorno = "";
        String digiuno_sql = "-";
        String mattino_sql = "-";
        String primo_pomeriggio_sql = "-";
        String tardo_pomeriggio_sql = "-";
        String sera_sql = "-";
        String notte_sql = "-";
        String periodocustoms1 = "-";
        String periodocustoms2 = "-";
        String periodocustoms3 = "-";
        String periodocustoms4 = "-";
        while (c.moveToNext()) {
            // Day key in dd-MM-yyyy; a change of key closes the current row.
            String giorno = sdf.format(c.getLong(c.getColumnIndex("data")));
            // The period key returned here selects the accumulator below; a key that matches none
            // of them leaves the reading out of the page.
            String periodo = Utility.getperiodforDiario(c.getLong(c.getColumnIndex("ora")), c.getLong(c.getColumnIndex("data")), preferences, parentContext);
            String risultati_sql = c.getString(c.getColumnIndex("risultato"));

            // Leading zeros are stripped: 0095 becomes 95, and a value made only of zeros becomes
            // empty.
            while (risultati_sql.startsWith("0")) {
                risultati_sql = risultati_sql.substring(1);
            }

            // On a change of day the finished row is written and the accumulators reset.
            // moveToPrevious then steps back so the next moveToNext re-reads this record, and
            // clearing ultimo_giorno keeps it from counting as a change again. Trace: day1 fasting
            // 95, day1 evening 0120, day2 morning 110 fill two cells of day1. The third record
            // writes day1's row, is re-read and starts day2, which the block after the loop
            // writes.
            if (!giorno.equals(ultimo_giorno) && !ultimo_giorno.equals("")) {

                // the finished day's row is written only when the current period is one of the shown ones
                if (preferences.getInt("MAXPERI", 6) == 6) {
                    if (periodo.equals("digiuno") || periodo.equals("mattino") || periodo.equals("primo_pomeriggio")
                            || periodo.equals("tardo_pomeriggio") || periodo.equals("sera") || periodo.equals("notte")) {
                        body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                        body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                                " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + sera_sql + "</td>" +
                                " <td class=ris >" + notte_sql + "</td>";
                    }
                }

                // Each MAXPERI branch writes the same six fixed cells plus as many custom cells as
                // its header row has.
                if (preferences.getInt("MAXPERI", 6) == 7) {
                    if (periodo.equals("digiuno") || periodo.equals("mattino") || periodo.equals("primo_pomeriggio")
                            || periodo.equals("tardo_pomeriggio") || periodo.equals("sera") || periodo.equals("notte")
                            || periodo.equals("periodocustoms1")) {
                        body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                        body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                                " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + sera_sql + "</td>" +
                                " <td class=ris >" + notte_sql + "</td>" +
                                " </td> <td class=ris >" + periodocustoms1 + "</td> ";
                    }
                }

                if (preferences.getInt("MAXPERI", 6) == 8) {
                    if (periodo.equals("digiuno") || periodo.equals("mattino") || periodo.equals("primo_pomeriggio")
                            || periodo.equals("tardo_pomeriggio") || periodo.equals("sera") || periodo.equals("notte")
                            || periodo.equals("periodocustoms1") || periodo.equals("periodocustoms2")) {
                        body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                        body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                                " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + sera_sql + "</td>" +
                                " <td class=ris >" + notte_sql + "</td>" +
                                " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms2 + "</td> ";
                    }
                }

                if (preferences.getInt("MAXPERI", 6) == 9) {
                    if (periodo.equals("digiuno") || periodo.equals("mattino") || periodo.equals("primo_pomeriggio")
                            || periodo.equals("tardo_pomeriggio") || periodo.equals("sera") || periodo.equals("notte")
                            || periodo.equals("periodocustoms1") || periodo.equals("periodocustoms2")
                            || periodo.equals("periodocustoms3")) {
                        body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                        body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                                " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + sera_sql + "</td>" +
                                " <td class=ris >" + notte_sql + "</td>" +
                                " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms2 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms3 + "</td> ";
                    }
                }

                if (preferences.getInt("MAXPERI", 6) == 10) {
                    if (periodo.equals("digiuno") || periodo.equals("mattino") || periodo.equals("primo_pomeriggio")
                            || periodo.equals("tardo_pomeriggio") || periodo.equals("sera") || periodo.equals("notte")
                            || periodo.equals("periodocustoms1") || periodo.equals("periodocustoms2")
                            || periodo.equals("periodocustoms3") || periodo.equals("periodocustoms4")) {
                        body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                        body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                                " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                                " <td class=ris >" + sera_sql + "</td>" +
                                " <td class=ris >" + notte_sql + "</td>" +
                                " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms2 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms3 + "</td> " +
                                "</td> <td class=ris >" + periodocustoms4 + "</td> ";
                    }
                }
                digiuno_sql = "-";
                mattino_sql = "-";
                primo_pomeriggio_sql = "-";
                tardo_pomeriggio_sql = "-";
                sera_sql = "-";
                notte_sql = "-";
                periodocustoms1 = "-";
                periodocustoms2 = "-";
                periodocustoms3 = "-";
                periodocustoms4 = "-";
                // re-read the current record as the first of the new day
                c.moveToPrevious();
                ultimo_giorno = "";
                continue;
            }
            // "-" marks an empty cell: the first reading replaces it and later ones are appended
            // after <br>. Example: fasting readings 95 and then 102 in mg/dL give "95 mg/dL<br>102
            // mg/dL".
            if (periodo.equals("digiuno")) {
                if (digiuno_sql.equals("-"))
                    digiuno_sql = risultati_sql + " " + um_glicemia;
                else
                    digiuno_sql += "<br>" + risultati_sql + " " + um_glicemia;
            } else if (periodo.equals("mattino"))
                if (mattino_sql.equals("-"))
                    mattino_sql = risultati_sql + " " + um_glicemia;
                else
                    mattino_sql += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("primo_pomeriggio"))
                if (primo_pomeriggio_sql.equals("-"))
                    primo_pomeriggio_sql = risultati_sql + " " + um_glicemia;
                else
                    primo_pomeriggio_sql += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("tardo_pomeriggio"))
                if (tardo_pomeriggio_sql.equals("-"))
                    tardo_pomeriggio_sql = risultati_sql + " " + um_glicemia;
                else
                    tardo_pomeriggio_sql += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("sera"))
                if (sera_sql.equals("-"))
                    sera_sql = risultati_sql + " " + um_glicemia;
                else
                    sera_sql += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("notte"))
                if (notte_sql.equals("-"))
                    notte_sql = risultati_sql + " " + um_glicemia;
                else
                    notte_sql += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("periodocustoms1"))
                if (periodocustoms1.equals("-"))
                    periodocustoms1 = risultati_sql + " " + um_glicemia;
                else
                    periodocustoms1 += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("periodocustoms2"))
                if (periodocustoms2.equals("-"))
                    periodocustoms2 = risultati_sql + " " + um_glicemia;
                else
                    periodocustoms2 += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("periodocustoms3"))
                if (periodocustoms3.equals("-"))
                    periodocustoms3 = risultati_sql + " " + um_glicemia;
                else
                    periodocustoms3 += "<br>" + risultati_sql + " " + um_glicemia;
            else if (periodo.equals("periodocustoms4"))
                if (periodocustoms4.equals("-"))
                    periodocustoms4 = risultati_sql + " " + um_glicemia;
                else
                    periodocustoms4 += "<br>" + risultati_sql + " " + um_glicemia;

            // Set after the reading is stored so the next record's day can be compared with it.
            ultimo_giorno = giorno;

        }
        // The last day is never followed by a change of day, so its row is written here without
        // the period check. With no readings the table keeps only its header, and a MAXPERI
        // outside 6 to 10 writes no final row.
        if (!ultimo_giorno.equals("")) {
            switch (preferences.getInt("MAXPERI", 6)) {
                case 6:
                    body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";
                    body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                            " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + sera_sql + "</td>" +
                            " <td class=ris >" + notte_sql + "</td>";
                    break;
                case 7:
                    body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                    body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                            " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + sera_sql + "</td>" +
                            " <td class=ris >" + notte_sql + "</td>" +
                            " </td> <td class=ris >" + periodocustoms1 + "</td> ";
                    break;
                case 8:
                    body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                    body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                            " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + sera_sql + "</td>" +
                            " <td class=ris >" + notte_sql + "</td>" +
                            " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms2 + "</td> ";
                    break;
                case 9:
                    body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                    body += "<td class=ris >" + digiuno_sql + "</td> <td class=ris >" + mattino_sql + "</td>" +
                            " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + sera_sql + "</td>" +
                            " <td class=ris >" + notte_sql + "</td>" +
                            " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms2 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms3 + "</td> ";
                    break;
                case 10:
                    body += "<tr> <td class=ris >" + ultimo_giorno + "</td>";

                    body += "<td class=ris >" + digiuno_sql + "</td> " +
                            "<td class=ris >" + mattino_sql + "</td>" +
                            " <td class=ris>" + primo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + tardo_pomeriggio_sql + "</td>" +
                            " <td class=ris >" + sera_sql + "</td>" +
                            " <td class=ris >" + notte_sql + "</td>" +
                            " </td> <td class=ris >" + periodocustoms1 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms2 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms3 + "</td> " +
                            "</td> <td class=ris >" + periodocustoms4 + "</td> ";
                    break;
            }
        }
        body += "</body> </html>";
        c.close();
        dbr.close();
        dh.close();
        // The whole page is logged under the tag GAS.
        Log.d("GAS", body);
        return body;
    }

    /**
     * Builds semicolon-separated text: a patient line, a header line of localized column names,
     * then one line per reading of any analysis type in the range, oldest first.
     */
    private String createXLSfromdb() {
        dh = new DatabaseHelper(parentContext);
        dbr = dh.getReadableDatabase();
        Resources res = getResources();

        String s = "select * from t_parametri";
        Cursor c = null;
        c = dbr.rawQuery(s, null);
        c.moveToNext();
        SimpleDateFormat dob = new SimpleDateFormat("dd/MM/yyyy");
        String nome_sql = c.getString(c.getColumnIndex("nome"));
        String cognome_sql = c.getString(c.getColumnIndex("cognome"));
        // Every - in the birth date is replaced by /.
        String datanascita_sql = c.getString(c.getColumnIndex("data_nascita")).replaceAll("-", "/");
        String sesso = "M";
        // A null or M sex gives M; any other value gives F.
        if (c.getString(c.getColumnIndex("sesso")) == null || c.getString(c.getColumnIndex("sesso")).equals("M"))
            sesso = "M";
        else
            sesso = "F";
        String um_carboidrati = c.getString(c.getColumnIndex("um_carboidrati")).trim();
        String um_glicemia = c.getString(c.getColumnIndex("um_glicemia")).trim();
        c.close();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // Unlike the list and HTML queries, this one keeps every analysis type and orders by data,
        // then ora.
        c = dbr.rawQuery("select * from t_risultati where risultato!='' and data >=" + this.from.getTime().getTime() + " and data<= " + this.to.getTime().getTime() + " and dt_cancel is null order by data, ora", null);
        // Local dd/MM/yyyy formatter that hides the sdf field.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // Example: unit code 1 gives a first line of nome;cognome;mg/dL; followed by the slashed
        // birth date and the sex, each ending in a semicolon, then a newline.
        String toret = nome_sql + ";" + cognome_sql + ";" + (um_glicemia.equals("1") ? "mg/dL" : "mmol/L") + ";" + datanascita_sql + ";" + sesso + ";\n";

        toret += res.getString(R.string.data) + ";" + res.getString(R.string.ora) + ";" + res.getString(R.string.risultato) + ";" + res.getString(R.string.tabGlicemia) + "/" + res.getString(R.string.tabChetoni) + ";" + res.getString(R.string.attivita) + ";" + res.getString(R.string.evento) + ";" + res.getString(R.string.insulina) + ";" + res.getString(R.string.carboidrati) + ";" + res.getString(R.string.commento) + ";\n";
        String data_sql, ora_sql, analisi_sql, risultato_sql, evento_sql, attivita_sql, aeroEX_sql, aeroF_sql, aeroFB_sql, aeroC_sql, note_sql, dose_sql, insulina_sql, carboidrati_sql, origine_sql;

        while (c.moveToNext()) {
            analisi_sql = c.getString(c.getColumnIndex("analisi"));
            data_sql = sdf.format(c.getLong(c.getColumnIndex("data")));
            ora_sql = sdf_hour_nosec.format(c.getLong(c.getColumnIndex("ora")));

            risultato_sql = c.getString(c.getColumnIndex("risultato"));
            evento_sql = c.getString(c.getColumnIndex("evento"));
            attivita_sql = c.getString(c.getColumnIndex("attivita"));
            aeroC_sql = c.getString(c.getColumnIndex("aeroC"));
            aeroEX_sql = c.getString(c.getColumnIndex("aeroEX"));
            aeroF_sql = c.getString(c.getColumnIndex("aeroF"));
            aeroFB_sql = c.getString(c.getColumnIndex("aeroFB"));
            note_sql = c.getString(c.getColumnIndex("commento"));
            dose_sql = c.getString(c.getColumnIndex("dose"));
            insulina_sql = c.getString(c.getColumnIndex("insulina"));
            carboidrati_sql = c.getString(c.getColumnIndex("carboidrati"));
            origine_sql = c.getString(c.getColumnIndex("origine"));

            String att = "";
            // Glucose rows take one of two forms. With origine S and aeroF other than noaero, the
            // activity cell joins the csvFlag labels of each aero column that holds its own code;
            // otherwise it holds csvFlag of attivita. A null in those columns throws inside the
            // try, and the catch writes the attivita form instead. Example: aeroEX AeroEx, aeroF
            // AeroF and the other two blank give " Exercise  Pre-meal ".
            if (analisi_sql.equals("Glu")) {
                try {
                    if (origine_sql.equals("S") && !aeroF_sql.equals("noaero")) {
                        if (aeroEX_sql.equals("AeroEx")) att += csvFlag(aeroEX_sql);
                        if (aeroF_sql.equals("AeroF")) att += csvFlag(aeroF_sql);
                        if (aeroFB_sql.equals("AeroFB")) att += csvFlag(aeroFB_sql);
                        if (aeroC_sql.equals("AeroC")) att += csvFlag(aeroC_sql);
                        // A null column prints as the text null. Carbohydrate unit code 1 gives g,
                        // any other oz.
                        toret += data_sql + ";" + ora_sql + ";" + risultato_sql + ";" + res.getString(R.string.tabGlicemia) + ";" + att + ";" + evento_sql + ";" + dose_sql + " " + insulina_sql + ";" + carboidrati_sql + " " + ((um_carboidrati.equals("1")) ? "g" : "oz") + ";" + note_sql + ";\n";
                    } else
                        toret += data_sql + ";" + ora_sql + ";" + risultato_sql + ";" + res.getString(R.string.tabGlicemia) + "; " + csvFlag(attivita_sql) + ";" + evento_sql + ";" + dose_sql + " " + insulina_sql + ";" + carboidrati_sql + " " + ((um_carboidrati.equals("1")) ? "g" : "oz") + ";" + note_sql + ";\n";
                } catch (Exception e) {
                    toret += data_sql + ";" + ora_sql + ";" + risultato_sql + ";" + res.getString(R.string.tabGlicemia) + "; " + csvFlag(attivita_sql) + ";" + evento_sql + ";" + dose_sql + " " + insulina_sql + ";" + carboidrati_sql + " " + ((um_carboidrati.equals("1")) ? "g" : "oz") + ";" + note_sql + ";\n";
                }
            } else {
                // Other analyses are labeled with the ketone string and leave the activity, event,
                // insulin and carbohydrate cells blank.
                toret += data_sql + ";" + ora_sql + ";" + risultato_sql + ";" + res.getString(R.string.tabChetoni) + "; ; ;   ; ;" + note_sql + ";\n";
            }
        }
        c.close();
        dbr.close();
        dh.close();

        return toret;
    }

    /**
     * Maps an activity code, in its long aero form or its short form, to an English label with one
     * space on each side. An unknown code gives two spaces, and a null argument throws at the
     * first equals.
     */
    private String csvFlag(String attivita_sql) {
        String attivita = "";
        if (attivita_sql.equals("AeroEx") || attivita_sql.equals("A")) {
            attivita = "Exercise";
        } else if (attivita_sql.equals("AeroF") || attivita_sql.equals("Pre")) {
            attivita = "Pre-meal";
        } else if (attivita_sql.equals("AeroFB") || attivita_sql.equals("Post")) {
            attivita = "Post-meal";
        } else if (attivita_sql.equals("AeroC"))
            attivita = "Check";
        else if (attivita_sql.equals("Mark"))
            attivita = "Mark";
        attivita = " " + attivita + " ";
        return attivita;
    }

    /**
     * Builds one SMS text: nome, cognome and PID, then ", Glu: " with date, time, value and unit
     * for each glucose reading in the range, in whatever order SQLite returns them, since the
     * query has no ORDER BY.
     */
    private String createSMSfromDb() {
        // A helper of its own: the mail task may be using the shared fields on its thread.
        DatabaseHelper dh = new DatabaseHelper(parentContext);
        //il primo step è ottenere il database con cui lavorare
        SQLiteDatabase dbr = dh.getReadableDatabase();
        // Widens the shared calendars to whole days in place, as the other exporters do.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // The first helper is closed before the second is opened.
        dbr.close();
        dh.close();
        dh = new DatabaseHelper(parentContext);
        //il primo step è ottenere il database con cui lavorare
        dbr = dh.getReadableDatabase();

        String s = "select * from t_parametri";
        Cursor c = null;
        c = dbr.rawQuery(s, null);
        c.moveToNext();

        String nome_sql = c.getString(c.getColumnIndex("nome"));
        String cognome_sql = c.getString(c.getColumnIndex("cognome"));
        String PID_sql = c.getString(c.getColumnIndex("PID"));

        c.close();

        String retsms = nome_sql + " " + cognome_sql + " " + PID_sql + "  ";

        //apro il recorset sul database
        c = dbr.rawQuery("select * from t_risultati where analisi='Glu' and risultato!='' and data >=" + this.from.getTime().getTime() + " and data<= " + this.to.getTime().getTime() + " and dt_cancel is null", null);

        String data_sql, ora_sql, risultato_sql;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        while (c.moveToNext()) {
            data_sql = sdf.format(c.getLong(c.getColumnIndex("data")));
            ora_sql = sdf_hour_nosec.format(c.getLong(c.getColumnIndex("ora")));
            risultato_sql = c.getString(c.getColumnIndex("risultato"));
            // Uses the raw unit code field: "1" gives mg/dL, anything else mmol/L. Example: a
            // reading of 110 at 08:30 adds ", Glu: " followed by the dd/MM/yyyy date, then "08:30
            // 110 mg/dL".
            retsms += ", Glu: " + data_sql + " " + ora_sql + " " + risultato_sql + " " + (um_glicemia.equals("1") ? "mg/dL" : "mmol/L");
        }
        c.close();
        dbr.close();
        dh.close();
        return retsms;
    }

    /**
     * Writes one comma-separated line per glucose reading in the range: the dd/MM/yyyy date, the
     * HH:mm time, a constant 1 and the value as stored, so leading zeros are kept. An empty range
     * gives an empty string.
     */
    private String createAMDfromDb() {
        dh = new DatabaseHelper(parentContext);
        //il primo step è ottenere il database con cui lavorare
        dbr = dh.getReadableDatabase();
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        //apro il recorset sul database
        Cursor c = dbr.rawQuery("select * from t_risultati where analisi='Glu' and risultato!='' and data >=" + this.from.getTime().getTime() + " and data<= " + this.to.getTime().getTime() + " and dt_cancel is null", null);

        String data_sql, ora_sql, risultato_sql;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        String retsms = "";
        while (c.moveToNext()) {
            data_sql = sdf.format(c.getLong(c.getColumnIndex("data")));
            ora_sql = sdf_hour_nosec.format(c.getLong(c.getColumnIndex("ora")));
            risultato_sql = c.getString(c.getColumnIndex("risultato"));
            retsms += data_sql + "," + ora_sql + ",1," + risultato_sql + "" + "\n";
        }
        c.close();
        dbr.close();
        dh.close();

        return retsms;
    }

    /**
     * Builds an XML message with a patient block taken from the settings row, a periodi block
     * describing the day's periods, and a results block holding one result per reading of any
     * analysis type in the range.
     */
    private String createXmlFromDb() {
        dh = new DatabaseHelper(parentContext);
        //il primo step è ottenere il database con cui lavorare
        dbr = dh.getReadableDatabase();
        //apro il recorset sul database
        String s = "select * from t_parametri";
        // The initial U is replaced once the settings row is read: code 1 gives g, anything else
        // oz.
        String um_carboidrati = "U";
        Cursor c = null;
        c = dbr.rawQuery(s, null);

        c.moveToNext();
        // Text the user typed is escaped for XML; a missing name is still written as "null".
        String nome_sql = TextUtils.htmlEncode(String.valueOf(c.getString(c.getColumnIndex("nome"))));
        String cognome_sql = TextUtils.htmlEncode(String.valueOf(c.getString(c.getColumnIndex("cognome"))));
        // The birth date and sex go in as stored, except that a null sex becomes M.
        String datanascita_sql = c.getString(c.getColumnIndex("data_nascita"));
        String sesso_sql = c.getString(c.getColumnIndex("sesso"));

        um_carboidrati = c.getString(c.getColumnIndex("um_carboidrati"));
        um_carboidrati = um_carboidrati.equals("1") ? "g" : "oz";
        if (sesso_sql == null)
            sesso_sql = "M";
        String um_glicemia = c.getString(c.getColumnIndex("um_glicemia"));
        um_glicemia = um_glicemia.equals("1") ? "mg/dL" : "mmol/L";
        String digiuno_sql = c.getString(c.getColumnIndex("digiuno"));
        digiuno_sql = (digiuno_sql.equals("24:00")) ? "00:00" : digiuno_sql;
        String mattino_sql = c.getString(c.getColumnIndex("mattino"));
        mattino_sql = (mattino_sql.equals("24:00")) ? "00:00" : mattino_sql;
        String primo_pomeriggio_sql = c.getString(c.getColumnIndex("primo_pomeriggio"));
        primo_pomeriggio_sql = (primo_pomeriggio_sql.equals("24:00")) ? "00:00" : primo_pomeriggio_sql;
        String tardo_pomeriggio_sql = c.getString(c.getColumnIndex("tardo_pomeriggio"));
        tardo_pomeriggio_sql = (tardo_pomeriggio_sql.equals("24:00")) ? "00:00" : tardo_pomeriggio_sql;
        String sera_sql = c.getString(c.getColumnIndex("sera"));
        sera_sql = (sera_sql.equals("24:00")) ? "00:00" : sera_sql;
        String notte_sql = c.getString(c.getColumnIndex("notte"));
        notte_sql = (notte_sql.equals("24:00")) ? "00:00" : notte_sql;
        String periocustoms1_sql = c.getString(c.getColumnIndex("periodocustoms1"));
        periocustoms1_sql = (periocustoms1_sql.equals("24:00")) ? "00:00" : periocustoms1_sql;
        String periocustoms2_sql = c.getString(c.getColumnIndex("periodocustoms2"));
        periocustoms2_sql = (periocustoms2_sql.equals("24:00")) ? "00:00" : periocustoms2_sql;
        String periocustoms3_sql = c.getString(c.getColumnIndex("periodocustoms3"));
        periocustoms3_sql = (periocustoms3_sql.equals("24:00")) ? "00:00" : periocustoms3_sql;
        String periocustoms4_sql = c.getString(c.getColumnIndex("periodocustoms4"));
        periocustoms4_sql = (periocustoms4_sql.equals("24:00")) ? "00:00" : periocustoms4_sql;
        c.close();
        // Widens the shared calendars to whole days in place before the range query.
        from.set(Calendar.HOUR_OF_DAY, 0);
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        to.set(Calendar.HOUR_OF_DAY, 23);
        to.set(Calendar.MINUTE, 59);
        to.set(Calendar.SECOND, 59);
        // No analysis filter and no ORDER BY, so ketone and other readings are included, in no set
        // order.
        c = dbr.rawQuery("select * from t_risultati where risultato!='' and data >=" + this.from.getTime().getTime() + " and data<= " + this.to.getTime().getTime() + " and dt_cancel is null", null);

        String data_sql, ora_sql, analisi_sql, risultato_sql, attivita_sql, aeroEX_sql, aeroF_sql, aeroFB_sql, aeroC_sql, note_sql, dose_sql, insulina_sql, carboidrati_sql;
        String risultati = "";
        while (c.moveToNext()) {
            data_sql = sdf.format(c.getLong(c.getColumnIndex("data")));
            // Hour with seconds here, unlike the CSV and text exports.
            ora_sql = sdf_hour.format(c.getLong(c.getColumnIndex("ora")));
            attivita_sql = c.getString(c.getColumnIndex("attivita"));
            risultato_sql = c.getString(c.getColumnIndex("risultato"));
            analisi_sql = c.getString(c.getColumnIndex("analisi"));
            aeroC_sql = c.getString(c.getColumnIndex("aeroC"));
            aeroFB_sql = c.getString(c.getColumnIndex("aeroFB"));
            aeroF_sql = c.getString(c.getColumnIndex("aeroF"));
            aeroEX_sql = c.getString(c.getColumnIndex("aeroEX"));

            insulina_sql = c.getString(c.getColumnIndex("insulina"));
            // Insulin type and comment are escaped; dose and carbohydrates are written as stored,
            // and a null becomes an empty element.
            insulina_sql = (insulina_sql == null) ? "" : TextUtils.htmlEncode(insulina_sql);
            dose_sql = c.getString(c.getColumnIndex("dose"));
            dose_sql = (dose_sql == null) ? "" : dose_sql;
            carboidrati_sql = c.getString(c.getColumnIndex("carboidrati"));
            carboidrati_sql = (carboidrati_sql == null) ? "" : carboidrati_sql;
            note_sql = c.getString(c.getColumnIndex("commento"));
            note_sql = (note_sql == null) ? "" : TextUtils.htmlEncode(note_sql);

            // Leading zeros are stripped, as in the HTML export.
            while (risultato_sql.startsWith("0")) {
                risultato_sql = risultato_sql.substring(1);
            }

            String tags_start = "", tags_end = "";
            // Any non-null attivita, even an empty one, becomes a single flag, because the length
            // test and the empty test together cover every string; only a null attivita falls back
            // to the aero columns. Example: attivita null with aeroEX and aeroFB set gives
            // <flag>A</flag><flag>Post</flag>.
            if (attivita_sql != null && (attivita_sql.length() > 0 || attivita_sql.equals(""))) {
                tags_start = "<flag>" + attivita_sql + "</flag>";

            } else {
                if (aeroC_sql != null && aeroC_sql.length() > 0 && !aeroC_sql.equals("noaero")) {
                    tags_start = "" + "<flag>C</flag>";
                }
                if (aeroEX_sql != null && aeroEX_sql.length() > 0) {
                    tags_start += "<flag>A</flag>";
                }
                if (aeroF_sql != null && aeroF_sql.length() > 0) {
                    tags_start += "<flag>Pre</flag>";
                }
                if (aeroFB_sql != null && aeroFB_sql.length() > 0) {
                    tags_start += "<flag>Post</flag>";
                }
            }
            // An empty flag list still gets one empty flag element.
            if (tags_start.length() <= 0)
                tags_start += "<flag></flag>";
            // The value's unit is the glucose unit even for other analysis types.
            String result = "<result><type>" + analisi_sql + "</type><value>" + risultato_sql + "</value><um>" + um_glicemia + "</um><flags>" + tags_start + tags_end + "</flags>" + "<date>" + data_sql + "</date>" + "<hour>" + ora_sql + "</hour>" + "<carbohydrates><value>" + carboidrati_sql + "</value><um>" + um_carboidrati + "</um></carbohydrates>" + "<insulin><value>" + dose_sql + "</value><type>" + insulina_sql + "</type></insulin>" + "<comment>" + note_sql + "</comment>" + "</result>";
            risultati += result;
        }
        c.close();

        // Each period runs from its own start to the next period's start, and the last period
        // shown ends at the fasting start, which closes the day. Example with MAXPERI 7: notte
        // ends at periodocustoms1's start, and periodocustoms1 ends at digiuno's start.
        String periods = "<periodi>" +
                "<periodo><tipo>1</tipo><name>" + preferences.getString("digiuno", getString(R.string.digiuno)) + "</name><inizio>" + digiuno_sql + "</inizio><fine>" + mattino_sql + "</fine></periodo>" +
                "<periodo><tipo>2</tipo><name>" + preferences.getString("mattino", getString(R.string.mattino)) + "</name><inizio>" + mattino_sql + "</inizio><fine>" + primo_pomeriggio_sql + "</fine></periodo>" +
                "<periodo><tipo>3</tipo><name>" + preferences.getString("primo_pomeriggio", getString(R.string.primo_pomeriggio)) + "</name><inizio>" + primo_pomeriggio_sql + "</inizio><fine>" + tardo_pomeriggio_sql + "</fine></periodo>" +
                "<periodo><tipo>4</tipo><name>" + preferences.getString("tardo_pomeriggio", getString(R.string.tardo_pomeriggio)) + "</name><inizio>" + tardo_pomeriggio_sql + "</inizio><fine>" + sera_sql + "</fine></periodo>" +
                "<periodo><tipo>5</tipo><name>" + preferences.getString("sera", getString(R.string.sera)) + "</name><inizio>" + sera_sql + "</inizio><fine>" + notte_sql + "</fine></periodo>";

        if (preferences.getInt("MAXPERI", 6) == 7) {
            periods += "<periodo><tipo>6</tipo><name>" + preferences.getString("notte", getString(R.string.notte)) + "</name><inizio>" + notte_sql + "</inizio><fine>" + periocustoms1_sql + "</fine></periodo>" +
                    "<periodo><tipo>7</tipo><name>" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</name><inizio>" + periocustoms1_sql + "</inizio><fine>" + digiuno_sql + "</fine></periodo>";
        } else if (preferences.getInt("MAXPERI", 6) == 8) {
            periods += "<periodo><tipo>6</tipo><name>" + preferences.getString("notte", getString(R.string.notte)) + "</name><inizio>" + notte_sql + "</inizio><fine>" + periocustoms1_sql + "</fine></periodo>" +
                    "<periodo><tipo>7</tipo><name>" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</name><inizio>" + periocustoms1_sql + "</inizio><fine>" + periocustoms2_sql + "</fine></periodo>" +
                    "<periodo><tipo>8</tipo><name>" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</name><inizio>" + periocustoms2_sql + "</inizio><fine>" + digiuno_sql + "</fine></periodo>";
        } else if (preferences.getInt("MAXPERI", 6) == 9) {
            periods += "<periodo><tipo>6</tipo><name>" + preferences.getString("notte", getString(R.string.notte)) + "</name><inizio>" + notte_sql + "</inizio><fine>" + periocustoms1_sql + "</fine></periodo>" +
                    "<periodo><tipo>7</tipo><name>" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</name><inizio>" + periocustoms1_sql + "</inizio><fine>" + periocustoms2_sql + "</fine></periodo>" +
                    "<periodo><tipo>8</tipo><name>" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</name><inizio>" + periocustoms2_sql + "</inizio><fine>" + periocustoms3_sql + "</fine></periodo>" +
                    "<periodo><tipo>9</tipo><name>" + preferences.getString("periodocustoms3", getString(R.string.custom9)) + "</name><inizio>" + periocustoms3_sql + "</inizio><fine>" + digiuno_sql + "</fine></periodo>";
        } else if (preferences.getInt("MAXPERI", 6) == 10) {
            periods += "<periodo><tipo>6</tipo><name>" + preferences.getString("notte", getString(R.string.notte)) + "</name><inizio>" + notte_sql + "</inizio><fine>" + periocustoms1_sql + "</fine></periodo>" +
                    "<periodo><tipo>7</tipo><name>" + preferences.getString("periodocustoms1", getString(R.string.custom7)) + "</name><inizio>" + periocustoms1_sql + "</inizio><fine>" + periocustoms2_sql + "</fine></periodo>" +
                    "<periodo><tipo>8</tipo><name>" + preferences.getString("periodocustoms2", getString(R.string.custom8)) + "</name><inizio>" + periocustoms2_sql + "</inizio><fine>" + periocustoms3_sql + "</fine></periodo>" +
                    "<periodo><tipo>9</tipo><name>" + preferences.getString("periodocustoms3", getString(R.string.custom9)) + "</name><inizio>" + periocustoms3_sql + "</inizio><fine>" + periocustoms4_sql + "</fine></periodo>" +
                    "<periodo><tipo>10</tipo><name>" + preferences.getString("periodocustoms4", getString(R.string.custom10)) + "</name><inizio>" + periocustoms4_sql + "</inizio><fine>" + digiuno_sql + "</fine></periodo>";
        } else {
            // With MAXPERI 6 or any value outside 7 to 10, the sixth period runs from notte to
            // digiuno and carries no name element.
            periods += "<periodo><tipo>6</tipo><inizio>" + notte_sql + "</inizio><fine>" + digiuno_sql + "</fine></periodo>";
        }


        periods += "</periodi>";
        // The same fixed string fills both the pid and the meter_model elements.
        String pid = "123456789";

        String toret = "<message version=\"1\"><patient><pid>" + pid + "</pid><name>" + nome_sql + "</name><surname>" + cognome_sql + "</surname><gender>" + sesso_sql + "</gender><dateOfBirth>" + datanascita_sql + "</dateOfBirth>" + "<meter_model>" + pid + "</meter_model></patient>" + periods + "<results>" + risultati + "</results></message>";
        dbr.close();
        dh.close();

        return toret;
    }

    /**
     * True only when nome, cognome, data_nascita and mail_medico are all non-null in the first
     * settings row; empty strings count as present. It works through the shared dh and dbr fields
     * and closes them, and since the result of moveToNext is not used, the reads assume the row
     * exists.
     */
    private boolean checkParams() {

        dh = new DatabaseHelper(this.getActivity());
        //ottengo la connessione
        dbr = dh.getReadableDatabase();
        //apro il recorset sul database
        String temp = "select * from t_parametri";
        Cursor cursor = null;
        cursor = dbr.rawQuery(temp, null);
        cursor.moveToNext();

        String nome = cursor.getString(cursor.getColumnIndex("nome"));
        String cognome = cursor.getString(cursor.getColumnIndex("cognome"));
        String datadinascita = cursor.getString(cursor.getColumnIndex("data_nascita"));
        String mailmedico = cursor.getString(cursor.getColumnIndex("mail_medico"));
        cursor.close();
        dbr.close();
        dh.close();

        boolean result = true;
        result &= nome != null;
        result &= cognome != null;
        result &= datadinascita != null;
        result &= mailmedico != null;
        return result;
    }

    /**
     * Opens the editor for a tapped reading. The row is read again by id so the dt_cancel check
     * uses the stored value rather than the list's cursor.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        final String[] projection = new String[]{
                "_id",
                "dt_cancel"
        };
        Cursor c = getActivity().getContentResolver().query(Uri.withAppendedPath(TorroviaProvider.CONTENT_URI, String.valueOf(id)), projection, null, null, null);
        // Only a row that exists and has no dt_cancel mark opens AddResultActivity, with its id
        // passed as a string in the Edit extra.
        if (c.moveToFirst() && c.getString(c.getColumnIndex("dt_cancel")) == null) {
            // Column 0 is _id, the first column in the projection.
            final int idToEdit = c.getInt(0);
            Intent i = new Intent();
            i.setClass(getActivity(), AddResultActivity.class);
            i.putExtra("Edit", "" + idToEdit);
            startActivity(i);
        }
        c.close();

        // The tapped item is marked checked whether or not the editor opened.
        l.setItemChecked(position, true);
    }

}
