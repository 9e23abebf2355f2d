/*
 * Connects to the Samsung Health data store, optionally asks for blood-glucose read and write
 * permission, and inserts glucose readings that are not already stored. connettiToShealth must run
 * first: it creates the store, shared by all instances through the static mStore, and hands it
 * mConnectionListener. That listener's callbacks report connection state and errors as broadcasts
 * built by broadcastIntent. inserisci_glicemia relies on that connection: it first queries for an
 * identical reading on a worker thread through readGlucoseSynchronously, then queues an
 * asynchronous insert. Status messages leave the class only as broadcasts, never as return values.
 */
package it.torrovia.utility;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import com.samsung.android.sdk.healthdata.HealthConnectionErrorResult;
import com.samsung.android.sdk.healthdata.HealthConstants;
import com.samsung.android.sdk.healthdata.HealthData;
import com.samsung.android.sdk.healthdata.HealthDataResolver;
import com.samsung.android.sdk.healthdata.HealthDataService;
import com.samsung.android.sdk.healthdata.HealthDataStore;
import com.samsung.android.sdk.healthdata.HealthDevice;
import com.samsung.android.sdk.healthdata.HealthDeviceManager;
import com.samsung.android.sdk.healthdata.HealthPermissionManager;
import com.samsung.android.sdk.healthdata.HealthResultHolder;

import it.torrovia.lite.R;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

public class SHealthManager {

    public static final String SHEALTH_TAG = "shealth";

    public static String SHEALTH_BROADCAST = "SHEALTHBroadcast";
    public static String SHEALTH_available = "SHEALTH_available";
    public static String SHEALTH_no_available = "S Health no available";

    /**
     * Keys requested on connect; rebuilt both in connettiToShealth and in onConnected, always
     * holding exactly the glucose READ and WRITE keys.
     */
    private Set<HealthPermissionManager.PermissionKey> mKeySet;
    /**
     * Static, so a later connettiToShealth from any instance replaces the store that every
     * instance then reads and writes through.
     */
    private static HealthDataStore mStore;
    private static HealthConnectionErrorResult mConnError;
    public Context context;
    /**
     * Result slot written by the worker thread in readGlucoseSynchronously and read after join; it
     * keeps its value between calls.
     */
    boolean ritorno = false;

    /**
     * Set to true before connecting to make the next successful connection request permissions;
     * onConnected clears it, so the request happens once per setting.
     */
    public boolean isManagepermission;


    public SHealthManager(Context context) {
        this.context = context;
    }


    public void connettiToShealth(Context context) {

        this.context = context;

        mKeySet = new HashSet<>();
        mKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
        mKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));

        // Initialization failures are only printed and the connection still goes ahead; a failure
        // then arrives through onConnectionFailed.
        HealthDataService healthDataService = new HealthDataService();
        try {
            healthDataService.initialize(context);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Create a HealthDataStore instance and set its listener
        mStore = new HealthDataStore(context, mConnectionListener);
        // Request the connection to the health data store
        mStore.connectService();
    }

    public void disconnectservice(Context context) {
        // Request the disconnection from the health data store connettiToShealth connected
        if (mStore != null)
            mStore.disconnectService();


    }


    private final HealthDataStore.ConnectionListener mConnectionListener = new HealthDataStore.ConnectionListener() {

        @Override
        public void onConnected() {
            Log.d(SHEALTH_TAG, "Health data service is connected.");
            HealthPermissionManager pmsManager = new HealthPermissionManager(mStore);


            // Availability is broadcast before the permission step, so receivers hear of the
            // connection even when no permission request follows or it fails.
            broadcastIntent(SHEALTH_available);
            // I permessi vengono richiesti una sola volta, solo se abilitato
            try {

                if (!isManagepermission) {
                    return;
                }

                isManagepermission = false;
            } catch (Exception e) {
                Log.e(SHEALTH_TAG, e.getClass().getName() + " - " + e.getMessage());
                Log.e(SHEALTH_TAG, "Permission setting fails.");
                return;
            }

            try {
                mKeySet = new HashSet<>();
                mKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.WRITE));
                mKeySet.add(new HealthPermissionManager.PermissionKey(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE, HealthPermissionManager.PermissionType.READ));

                pmsManager.requestPermissions(mKeySet).setResultListener(mPermissionListener);
            } catch (Exception e) {
                Log.e(SHEALTH_TAG, e.getClass().getName() + " - " + e.getMessage());
                Log.e(SHEALTH_TAG, "Permission setting fails.");
            }

        }

        @Override
        public void onConnectionFailed(HealthConnectionErrorResult error) {

            Log.d(SHEALTH_TAG, "Health data service is not available." + error.toString());

            gestioneErrore(error, context);
        }

        @Override
        public void onDisconnected() {
            broadcastIntent(" S health disconnect");

            Log.d(SHEALTH_TAG, "Health data service is disconnected.");
        }
    };


    // Invia un messaggio diverso a seconda del codice di errore di connessione
    private void gestioneErrore(HealthConnectionErrorResult error, Context context) {
        Log.d(SHEALTH_TAG, "" + error.getErrorCode());
        mConnError = error;
        int errorcode = error.getErrorCode();
        // Each recognised error code selects its own localized message; any other code falls back
        // to the generic unavailable text. Messages use this.context, not the context parameter.
        switch (errorcode) {
            case 2:
                broadcastIntent(this.context.getString(R.string.shealth_plaform));
                break;
            case 4:
                broadcastIntent(this.context.getString(R.string.shealth_oldversion));

                break;
            case 6:
                broadcastIntent( this.context.getString( R.string.shealth_disabled ));
                break;
            case 9:
                broadcastIntent(this.context.getString(R.string.shealth_user_agree));
                break;
            default:
                broadcastIntent(this.context.getString(R.string.shealth_no_avaiable));
                break;
        }
    }


    private final HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult> mPermissionListener =
            new HealthResultHolder.ResultListener<HealthPermissionManager.PermissionResult>() {

                @Override
                public void onResult(HealthPermissionManager.PermissionResult result) {
                    Log.d(SHEALTH_TAG, "Permission callback is received.");
                    Map<HealthPermissionManager.PermissionKey, Boolean> resultMap = result.getResultMap();

                    // Any single denied key triggers the warning; a full grant broadcasts nothing.
                    if (resultMap.containsValue(Boolean.FALSE)) {
                        broadcastIntent("Need all permissions");
                    }
                }

            };

    //metodo di insert dati
    public void inserisci_glicemia(final long timestamp, final float glucose_data, String notes, String moment) {
        String MEAL_PRE_DOWNLOAD_TEXT = "Pre";
        // Inserisce solo se la misurazione non e' gia' presente
        boolean ins = readGlucoseSynchronously(timestamp,timestamp,glucose_data);
        // readGlucoseSynchronously blocks until its query ends, so inserting happens only when no
        // stored reading matches both value and timestamp exactly. For example, 110.0 at the same
        // millisecond as a stored 110.0 finds a row, returns false and logs non ins. A failed
        // query also gives false and skips the insert.
        if (ins == true){

            HealthDataResolver resolver = new HealthDataResolver(mStore, null);

            HealthData data = new HealthData();
            data.putLong(HealthConstants.BloodGlucose.START_TIME, timestamp);
            // The offset is taken for the reading's own timestamp, so a reading from before a
            // daylight-saving change gets that date's offset rather than the current one.
            data.putLong(HealthConstants.BloodGlucose.TIME_OFFSET, TimeZone.getDefault().getOffset(timestamp));
            data.putFloat(HealthConstants.BloodGlucose.GLUCOSE, glucose_data);
            data.putInt("measurement_type", 90001);

            if (notes != null && notes.length() > 0) {
                data.putString( HealthConstants.BloodGlucose.COMMENT, notes );
            }

            if (moment != null && moment.length() > 0 ) {

                // Only the exact strings Pre and Post set meal_type; any other non-empty moment
                // leaves it unset.
                if ( moment.equals( MEAL_PRE_DOWNLOAD_TEXT ) ) {
                    data.putInt( "meal_type", 80011 );
                }else if ( moment.equals( "Post" ) ){
                    data.putInt( "meal_type", 80002 );
                }

            }


            HealthDataResolver.InsertRequest request = new HealthDataResolver.InsertRequest.Builder()
                    .setDataType(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE)
                    .build();

            // The device lookup, attaching the data and submitting all sit in one try, so any
            // failure here is only logged and the reading is not inserted.
            try {
                HealthDeviceManager mHealthDeviceManager = new HealthDeviceManager(mStore);
                HealthDevice localDevice = mHealthDeviceManager.getLocalDevice();
                data.setSourceDevice(localDevice.getUuid());
                request.addHealthData(data);


                // The insert completes asynchronously and mResultListener ignores its result, so
                // the caller never learns whether it succeeded.
                resolver.insert(request).setResultListener(mResultListener);
            } catch (Exception e) {
                Log.d(SHEALTH_TAG, "" + e.getMessage());
            }
        }else{
            Log.d(SHEALTH_TAG," non ins");
        }

    }



    private final HealthResultHolder.ResultListener<HealthResultHolder.BaseResult> mResultListener =
            new HealthResultHolder.ResultListener<HealthResultHolder.BaseResult>() {
                @Override
                public void onResult(HealthResultHolder.BaseResult result) {
                }
            };

    //messggio da mandare al gestore
    private void broadcastIntent(String message) {
        // Receivers match the SHEALTH_BROADCAST action and read the text from the messaggio extra;
        // the context is the one last given to the constructor or connettiToShealth.
        Intent intent = new Intent(SHEALTH_BROADCAST);
        intent.putExtra("messaggio", message);
        context.sendBroadcast(intent);
    }

    // Restituisce true se non esiste gia' una misurazione con lo stesso valore e orario
    private boolean readGlucoseSynchronously(final long start_time,long end_time, final float ris) {

        // The read is awaited on a new thread while the calling thread waits on join, so the
        // method stays synchronous for its caller.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                HealthDataResolver resolver = new HealthDataResolver(mStore, null);

                // Both filters test exact equality and are joined with and, so a reading differing
                // in value or in start time counts as new.
                HealthDataResolver.Filter filterglucose = HealthDataResolver.Filter.eq(HealthConstants.BloodGlucose.GLUCOSE, ris);
                HealthDataResolver.Filter filtertime = HealthDataResolver.Filter.eq(HealthConstants.BloodGlucose.START_TIME,start_time);

                HealthDataResolver.Filter filter = HealthDataResolver.Filter.and(filterglucose, filtertime);


                HealthDataResolver.ReadRequest request = new HealthDataResolver.ReadRequest.Builder()
                        .setDataType(HealthConstants.BloodGlucose.HEALTH_DATA_TYPE)
                        .setFilter(filter)
                        .build();

                try {
                    HealthDataResolver.ReadResult reader = resolver.read(request).await();
                    Cursor c = reader.getResultCursor();
                    // A matching row gives false, an empty or null cursor gives true, and any
                    // exception gives false.
                    if (c != null) {
                        Log.d(SHEALTH_TAG,"c\'è roba" + ris);
                        if (c.moveToNext()) {
                                float glucose = c.getFloat(c.getColumnIndex(HealthConstants.BloodGlucose.GLUCOSE));
                                ritorno = false;
                                Log.d(SHEALTH_TAG,"movee " + glucose);
                        } else {
                            ritorno = true;
                        }
                        c.close();
                    } else {
                        Log.d(SHEALTH_TAG, "There is no result.");
                        ritorno = true;

                    }
                } catch (Exception e) {
                    Log.d(SHEALTH_TAG, "Reading health data fails." + e.getMessage());

                    ritorno = false;
                }
            }

        });
            thread.start();
            try {
                // join makes the worker's write to ritorno visible here; an interrupted wait
                // returns false, which skips the insert.
                thread.join();
            }catch (Exception e){
                return false;
            }
              return ritorno;
        }

}
