/*
 * Checks and requests the runtime location and external-storage permissions for one activity. Each
 * check method only reads the current grant state. Each request method either shows a toast, when
 * the platform says a rationale should be shown, or starts a system request through
 * EasyPermissions. The request methods never look at the current grant themselves.
 */
package it.torrovia.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.Toast;

import it.torrovia.lite.R;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * La classe si occupa della gestione dei permessi runtime (posizione e memoria esterna).
 */
public class MarshMallowPermission  {

    /**
     * Request codes passed to EasyPermissions, so the activity's permission-result callback can
     * tell the requests apart.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 4;
    public static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 3;

    /**
     * Both fields hold the same activity given to the constructor; mContext is used only to reach
     * the application context for toasts.
     */
    Activity activity;
    Context mContext;


    public MarshMallowPermission(Activity activity) {
        this.activity = activity;
        this.mContext = activity;
    }

    /**
     * Only coarse location is checked, so this returns true even without fine location, while
     * requestPermissionForLocation asks for both.
     */
    public boolean checkLocationPermission() {
        String permission = Manifest.permission.ACCESS_COARSE_LOCATION;
        int res = ActivityCompat.checkSelfPermission(activity, permission);
        Log.d("MarshMallowPermission", "checkLocationPermission: " + res);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    // Se l'utente ha gia' negato il permesso mostra un avviso, altrimenti lo richiede
    public Boolean requestPermissionForLocation() {
        Log.d("MarshMallowPermission", "requestPermissionForLocation");
        // Returns false when it only shows the toast and true when a system request was started;
        // true does not mean the permission was granted.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            Toast.makeText(mContext.getApplicationContext(), R.string.message_enable_permission_location ,Toast.LENGTH_LONG).show();
            return false;
        } else {
            EasyPermissions.requestPermissions(activity, "Need location Permission",
                    LOCATION_PERMISSION_REQUEST_CODE, Manifest.permission.ACCESS_FINE_LOCATION , Manifest.permission.ACCESS_COARSE_LOCATION );
            return true;
        }
    }


    public boolean checkStoragePermission() {
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int res = ActivityCompat.checkSelfPermission(activity, permission);
        Log.d("MarshMallowPermission", "checkLocationPermission: " + res);
        return (res == PackageManager.PERMISSION_GRANTED);
    }

    // Se l'utente ha gia' negato il permesso mostra un avviso, altrimenti lo richiede
    public Boolean requestPermissionForExternalStorage() {
        Log.d("MarshMallowPermission", "requestPermissionForExternalStorage");
        // Storage is judged by WRITE_EXTERNAL_STORAGE alone, both here and in
        // checkStoragePermission, although READ is requested alongside it.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(mContext.getApplicationContext(), R.string.message_enable_permission_storage ,Toast.LENGTH_LONG).show();
            return false;
        } else {
            EasyPermissions.requestPermissions(activity, "Need location Permission",
                    EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE, Manifest.permission.READ_EXTERNAL_STORAGE  , Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return true;
        }
    }


}
