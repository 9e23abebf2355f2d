/*
 * Android started service that collects the rows of t_risultati whose fl_invio is 'W'. It wraps
 * them, together with patient and meter data from the first t_parametri row, into one XML message
 * and posts it to the web_server address held in that same row. onStartCommand either sends once
 * right away or arms a main-thread handler that repeats every three minutes. _sendwebserver does
 * the database and network work on a new thread, and the shared run flag stops a second send from
 * starting while one is in flight. After a 2xx reply, each fetched row is updated to 'S' through
 * the content provider, and outcomes reach the user through showToast.
 */
package it.torrovia;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import it.torrovia.lite.R;
import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;
import it.evvitro.libgluco.server.ServerConnector;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SenderToWebService extends Service {
    /**
     * Busy flag. It is set on the calling thread just before a send thread starts and cleared in
     * that thread's finally block; while it is true, _sendwebserver returns without doing
     * anything. onDestroy and stopService also clear it.
     */
    public boolean run = false;
    /**
     * Application context saved by onStartCommand; showToast stays silent until it has been set.
     */
    private Context appContext;
    // Created with the service on the main thread, so the polling runnable and its reschedules run
    // there; the network work itself happens on the thread started in _sendwebserver.
    private final Handler handler = new Handler();


    /**
     * Only started use is supported, so any bind attempt fails with UnsupportedOperationException.
     */
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {


        appContext = getApplicationContext();
        // Polling task: exceptions from the send are swallowed so that the reschedule below is
        // always reached.
        final Runnable runnable = new Runnable() {

            @Override
            public void run() {
                Log.d("SERVICEWEB", "check");

                try {
                    _sendwebserver(false);
                } catch (Exception e){}

                // 1000*60*3 = 180000 ms, three minutes. Because _sendwebserver returns as soon as
                // its thread starts, the interval counts from the start of one attempt. A tick
                // that arrives while an attempt is still running does nothing.
                handler.postDelayed(this, 1000*60*3);
            }
        };

        // A send_now start sends once at once with user messages enabled. Any other start
        // schedules the polling loop in place of the one an earlier start scheduled.
        // START_STICKY restarts arrive with a null intent, which neither sends nor schedules.
        if (intent != null) {
            if (intent.hasCategory("send_now")) {
                try {
                    _sendwebserver(true);
                } catch(Exception e) {}
            } else {
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(runnable, 1000*60*3);
            }
        }

        // START_STICKY has the system recreate the service after it is killed, which delivers the
        // null intent handled above.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        run=false;
        // Drops every pending polling post, so no tick fires on a destroyed service.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean stopService(Intent name) {
        run=false;
        return super.stopService(name);
    }

    /**
     * Starts at most one upload thread and returns at once. When enable_msg is true, failure
     * toasts are shown; the success toast appears either way. The checked exceptions in the
     * signature do not escape from here, since all work runs in the thread, which handles its own
     * errors.
     */
    public void _sendwebserver(final boolean enable_msg) throws ParserConfigurationException, TransformerException, DOMException, IOException {
        if(run) return;
        run=true;
        Thread serverconn;


        serverconn = new Thread() {
            public void run() {
                try {
                    // Gives this worker a Looper, but the loop is never run; toasts are routed to
                    // the main looper by showToast instead.
                    Looper.prepare();

                    final SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss");
                    // Parses a date string and a time string joined with no separator, e.g.
                    // "MM/dd/yyyy" text followed directly by "08:05:00".
                    final SimpleDateFormat sdfshort = new SimpleDateFormat("MM/dd/yyyyHH:mm:ss");
                    // Wire timestamp format, with no zone suffix; the device's default time zone
                    // applies because none is set.
                    final SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();

                    DatabaseHelper dbh_res = new DatabaseHelper(SenderToWebService.this);
                    SQLiteDatabase db_read_res = dbh_res.getReadableDatabase();
                    Cursor c_res = db_read_res.rawQuery("select * from t_risultati where  fl_invio='W' ", null);
                    // Nothing pending: resources are closed and the thread ends early. The finally
                    // block still clears run, and no message or toast is produced.
                    if(c_res.getCount()==0){

                        c_res.close();
                        db_read_res.close();
                        dbh_res.close();
                        return;
                    }

                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                    Document doc = docBuilder.newDocument();

                    // The root carries version 2 and receives patient, meter and results children
                    // in that order.
                    Element message = doc.createElement("message");
                    message.setAttribute("version", "2");
                    doc.appendChild(message);


                    Cursor c_par = db_read_res.rawQuery("select * from t_parametri", null);
                    // Only the first parameter row is read. If the table is empty, the getString
                    // calls throw and the outer catch reports a server error when enable_msg is
                    // true.
                    c_par.moveToNext();

                    String PID = c_par.getString(c_par.getColumnIndex("PID"));
                    String nome = c_par.getString(c_par.getColumnIndex("nome"));
                    String cognome = c_par.getString(c_par.getColumnIndex("cognome"));
                    String dob = c_par.getString(c_par.getColumnIndex("data_nascita"));
                    String um_glicemia = c_par.getString(c_par.getColumnIndex("um_glicemia"));

                    // Unit code "1" maps to mg/dL and any other value to mmol/L. That one unit is
                    // written into every result below.
                    um_glicemia = um_glicemia.equals("1") ? "mg/dL" : "mmol/L";

                    Element patient = doc.createElement("patient");
                    doc.getDocumentElement().appendChild(patient);
                    Element PID_e = doc.createElement("pid"); PID_e.setTextContent(PID);
                    patient.appendChild(PID_e);
                    Element nome_e = doc.createElement("name"); nome_e.setTextContent(nome);
                    patient.appendChild(nome_e);
                    Element cognome_e = doc.createElement("surname"); cognome_e.setTextContent(cognome);
                    patient.appendChild(cognome_e);
                    Element dob_e = doc.createElement("dateOfBirth"); dob_e.setTextContent(dob);
                    patient.appendChild(dob_e);

                    Element meter = doc.createElement("meter");
                    doc.getDocumentElement().appendChild(meter);
                    // btSerial and serial are always sent empty; only model comes from the
                    // parameters row.
                    Element btSerial_e = doc.createElement("btSerial");  btSerial_e.setTextContent("");
                    meter.appendChild(btSerial_e);
                    Element model_e = doc.createElement("model"); model_e.setTextContent(c_par.getString(c_par.getColumnIndex("meter")));
                    meter.appendChild(model_e);
                    Element sn_e = doc.createElement("serial");  sn_e.setTextContent("");
                    meter.appendChild(sn_e);
                    // getPackageInfo can throw a checked NameNotFoundException, which the outer
                    // catch handles.
                    Element swv_e = doc.createElement("swVersion");  swv_e.setTextContent("OS Android App Version "+getPackageManager().getPackageInfo(getPackageName(), 0).versionName );
                    meter.appendChild(swv_e);

                    Element results = doc.createElement("results");
                    doc.getDocumentElement().appendChild(results);
                    final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
                    String dateformatted;
                    while (c_res.moveToNext()) {
                        // data and ora hold millisecond times. Only the date part of data and the
                        // time part of ora are kept; the two are recombined into one timestamp
                        // further down.
                        dateformatted = sdf.format(c_res.getLong(c_res.getColumnIndex("data")));
                        String timeformatted = sdf_hour.format(c_res.getLong(c_res.getColumnIndex("ora")));
                        String attivita = c_res.getString(c_res.getColumnIndex("attivita"));
                        String risultato = c_res.getString(c_res.getColumnIndex("risultato"));
                        String analisi = c_res.getString(c_res.getColumnIndex("analisi"));
                        String commento = c_res.getString(c_res.getColumnIndex("commento"));
                        String carboidrati = c_res.getString(c_res.getColumnIndex("carboidrati"));
                        String dose = c_res.getString(c_res.getColumnIndex("dose"));
                        String insulina = c_res.getString(c_res.getColumnIndex("insulina"));
                        String aeroF = c_res.getString(c_res.getColumnIndex("aeroF"));
                        String aeroFB = c_res.getString(c_res.getColumnIndex("aeroFB"));
                        String aeroEX = c_res.getString(c_res.getColumnIndex("aeroEX"));
                        String aeroC = c_res.getString(c_res.getColumnIndex("aeroC"));
                        String origine=c_res.getString(c_res.getColumnIndex("origine"));

                        // Strips leading zeros: "0085" becomes "85", and an all-zero value such as
                        // "000" becomes an empty string.
                        while (risultato.startsWith("0")) {
                            risultato = risultato.substring(1);
                        }

                        Element _result = doc.createElement("result");
                        results.appendChild(_result);
                        Element _type = doc.createElement("type");
                        _type.setTextContent(analisi);
                        _result.appendChild(_type);
                        Element _value = doc.createElement("value");
                        _value.setTextContent(risultato);
                        _result.appendChild(_value);
                        Element _um = doc.createElement("um");
                        _um.setTextContent(um_glicemia);
                        _result.appendChild(_um);

                        Element flags = doc.createElement("flags");
                        _result.appendChild(flags);

                        // With aeroF null or "noaero", the row gets one flag carrying attivita.
                        // Otherwise attivita is not sent, and each of the four aero columns adds a
                        // flag only when it exactly matches its token, case included ("AeroEx" for
                        // aeroEX). For example, aeroF "AeroF" and aeroC "AeroC" give the flags Pre
                        // and Check. Any other non-null aeroF still lets the other three columns
                        // add flags.
                        if(aeroF==null){
                            Element flag = doc.createElement("flag");
                            flag.setTextContent(attivita);
                            flags.appendChild(flag);
                        } else if(aeroF.equals("noaero")){
                            Element flag = doc.createElement("flag");
                            flag.setTextContent(attivita);
                            flags.appendChild(flag);
                        } else{
                            if(aeroF.equals("AeroF")){
                                Element flag = doc.createElement("flag");
                                flag.setTextContent("Pre");
                                flags.appendChild(flag);
                            }
                            if(aeroFB.equals("AeroFB")){
                                Element flag = doc.createElement("flag");
                                flag.setTextContent("Post");
                                flags.appendChild(flag);
                            }
                            if(aeroEX.equals("AeroEx")){
                                Element flag = doc.createElement("flag");
                                flag.setTextContent("A");
                                flags.appendChild(flag);
                            }
                            if(aeroC.equals("AeroC")){
                                Element flag = doc.createElement("flag");
                                flag.setTextContent("Check");
                                flags.appendChild(flag);
                            }
                        }


                        // 0 marks a failed parse. When it stays 0, the loop moves on, so this
                        // result element keeps only type, value, um and flags, with no timestamp,
                        // comment, carbohydrates, insulin or source.
                        long timeDate=0;
                        try {
                            timeDate=sdfshort.parse(dateformatted+timeformatted).getTime();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (timeDate == 0)
                            continue;
                        Element _timestamp = doc.createElement("timestamp");
                        _timestamp.setTextContent(sdf_format.format(timeDate));
                        _result.appendChild(_timestamp);
                        Element _comment = doc.createElement("comment");
                        _comment.setTextContent(commento);
                        _result.appendChild(_comment);

                        // Carbohydrates are always labelled in grams, while the insulin unit comes
                        // from the row's insulina column.
                        Element _carboidrati = doc.createElement("carbohydrates");
                        _result.appendChild(_carboidrati);
                        Element _value_c = doc.createElement("value");
                        _value_c.setTextContent(carboidrati);
                        _carboidrati.appendChild(_value_c);
                        Element _um_c = doc.createElement("um");
                        _um_c.setTextContent("g");
                        _carboidrati.appendChild(_um_c);

                        Element _dose = doc.createElement("insulin");
                        _result.appendChild(_dose);
                        Element _value_d = doc.createElement("value");
                        _value_d.setTextContent(dose);
                        _dose.appendChild(_value_d);
                        Element _um_d = doc.createElement("um");
                        _um_d.setTextContent(insulina);
                        _dose.appendChild(_um_d);



                        Element source = doc.createElement("source");
                        source.setTextContent(origine);
                        _result.appendChild(source);

                    }//while


                    try {
                        c_par.getString(c_par.getColumnIndex("web_server"));
                        ServerConnector sc = new ServerConnector(c_par.getString(c_par.getColumnIndex("web_server")));
                        // The parameter cursor is closed once the server address has been read;
                        // everything after this uses only the built document.
                        c_par.close();

                        // The document is serialized twice: once for the log and once for the
                        // request body.
                        Log.d("GAS",DOM2String(doc));
                        int status_code = sc.doPost(DOM2String(doc));
                        Log.d("statusCode", String.valueOf(status_code));
                        // Any status from 200 to 299 counts as delivered. Other codes produce
                        // connection_problem followed by the code, e.g. "... 503", but only when
                        // enable_msg is true.
                        if ((status_code>=200) && (status_code<300)){
                            // The result cursor is walked again from the top: moveToFirst plus
                            // isFirst handle row one, then moveToNext covers the rest. Every row
                            // is set to 'S' with dt_invio as the current time, keyed by column 0
                            // as its _id. This includes any row skipped above for a bad timestamp.
                            c_res.moveToFirst();
                            if (c_res.isFirst()) {
                                int id = c_res.getInt(0);
                                ContentValues values = new ContentValues();
                                values.put("fl_invio", "S");
                                values.put("dt_invio", System.currentTimeMillis());
                                getContentResolver().update(TorroviaProvider.CONTENT_URI, values, "_id" + "=" + id, null);
                            }
                            while (c_res.moveToNext()) {
                                int id = c_res.getInt(0);//ID
                                ContentValues values = new ContentValues();
                                values.put("fl_invio", "S");
                                values.put("dt_invio", System.currentTimeMillis());
                                getContentResolver().update(TorroviaProvider.CONTENT_URI, values, "_id" + "=" + id, null);
                            }

                            // Unlike the failure messages, this success toast also appears for
                            // periodic sends.
                            showToast(getString(R.string.data_sent));
                        } else {
                            if (enable_msg) {
                                showToast(getString(R.string.connection_problem) + " " + status_code);

                            }

                        }

                    } catch (DOMException e) {
                        if (enable_msg) {
                            showToast(getString(R.string.parser_error));

                        }
                        e.printStackTrace();
                    } catch (TransformerException e) {
                        if (enable_msg) {
                            showToast(getString(R.string.parser_error));

                        }
                        e.printStackTrace();
                    } catch (SSLHandshakeException e) {

                        // SSLHandshakeException is an IOException, so this catch must stay above
                        // the IOException one; Java rejects the reverse order.
                        if (enable_msg) {
                            showToast(getString(R.string.server_error)+" SSL Exception");

                        }
                        e.printStackTrace();

                    } catch (IOException e) {
                        // Any other I/O failure, including network errors from the post, is
                        // reported with the parser_error text.
                        if (enable_msg) {
                            showToast(getString(R.string.parser_error));
                        }
                        e.printStackTrace();

                    }
                    // Reached after success and after the handled failures above. An exception
                    // that lands in the outer catch skips these closes.
                    c_res.close();
                    db_read_res.close();
                    dbh_res.close();
                } catch (Exception e) {
                    // Catches anything the inner block does not, such as a missing parameter row
                    // or column, a null unit code, or the package lookup. The toast appears only
                    // when enable_msg is true.
                    if (enable_msg) {
                        showToast(getString(R.string.server_error));
                    }
                    e.printStackTrace();
                } finally {
                    //thread stop
                    run=false;
                }
            } // run


        };
        // Runs at maximum thread priority; this method returns as soon as the thread has started.
        serverconn.setPriority(Thread.MAX_PRIORITY);
        serverconn.start();

    }

    /**
     * Serializes a DOM into indented XML text without the leading XML declaration. It is used for
     * both the log line and the POST body.
     */
    public String DOM2String(Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter buf = new StringWriter();
        Result result = new StreamResult(buf);
        transformer.transform(new DOMSource(doc), result);
        return buf.toString();
    }

    /**
     * Posts a notification with id 0, so each call replaces the previous one. Before that it
     * alerts by ringer mode: silent and vibrate modes vibrate for 500 ms. Normal mode also plays
     * the default notification tone on the alarm stream when the alarm volume is not zero. Any
     * failure of sound or vibration is ignored and the notification is still posted.
     */
    public void ShowNotify(String text){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this).setSmallIcon(R.drawable.icon)
                        .setContentTitle("Torrovia lite")
                        .setContentText(text);
        Log.d("SERVICEWEB", "ShowNotify");


        Uri alarmTone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        MediaPlayer mp = new MediaPlayer();
        try {
            // Set the data source.
            mp.setDataSource(this, alarmTone);
            AudioManager audioManager = (AudioManager) getApplication().getSystemService(Context.AUDIO_SERVICE);
            Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    vibrator.vibrate(500);

                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    vibrator.vibrate(500);

                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
                        mp.setAudioStreamType(AudioManager.STREAM_ALARM);
                        mp.prepare();
                        mp.start();
                    }
                    vibrator.vibrate(500);


                    break;
            }
        } catch (Exception e) { }

        Intent resultIntent = new Intent(this, SenderToWebService.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addNextIntent(resultIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse and refresh a single
        // pending intent.
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, mBuilder.build());

    }
    /**
     * Callable from any thread: the toast is posted to the main looper, because the send thread's
     * Looper never runs. Nothing is shown while appContext is still null, e.g. before
     * onStartCommand.
     */
    void showToast(final String message) {
        if (appContext != null) {
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast errToast = Toast.makeText(appContext, message, Toast.LENGTH_LONG);
                    View toastView = errToast.getView();
                    // A text toast has no view for targets from 30 (nor under the host): it is
                    // then shown as the system draws it.
                    if (toastView != null) {
                        // Grey background and white text. The message view is looked up by the
                        // platform's android.R.id.message id.
                        toastView.setBackgroundColor(Color.parseColor("#666666"));
                        TextView et = (TextView) toastView.findViewById(android.R.id.message);
                        et.setTextColor(Color.parseColor("#ffffff"));
                    }
                    errToast.show();
                }
            });

        }
    }
}
