/*
 * Runs the startup screen: it seeds default labels in the "Torrovia" preferences, shows the app
 * version, and asks for location and then storage access. The permission steps form a chain. Each
 * step either moves on at once or waits for the EasyPermissions callbacks, which continue with
 * storage after location and start the timer after storage. The timer thread waits two seconds,
 * finishes the splash and then routes: PrivacyActivity while PRIVACY_READ is 0, otherwise
 * LicenzaActivity when t_parametri has no rows, or TabMenuActivity when it has rows.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.utility.MarshMallowPermission;

import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class SplashActivity extends Activity implements EasyPermissions.PermissionCallbacks {
	 @Override
	 protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);


		 // Mode 0 is Context.MODE_PRIVATE. fromgrafo is always reset, while every other key gets a
		 // default only when it is missing or empty; for example, MAXPERI becomes 6 only when it
		 // reads 0. Values the user changed are kept.
		 preferences = getSharedPreferences("Torrovia", 0);
		 editor = preferences.edit();
		 editor.putLong("fromgrafo", 0);
		 editor.putLong("fromgrafo", 0);

		 if (preferences.getInt("MAXPERI", 0) == 0)
			 editor.putInt("MAXPERI", 6);

		 if (preferences.getString("digiuno", "").equals(""))
			 editor.putString("digiuno", getString(R.string.digiuno));

		 if (preferences.getString("mattino", "").equals(""))
			 editor.putString("mattino", getString(R.string.mattino));

		 if (preferences.getString("primo_pomeriggio", "").equals(""))
			 editor.putString("primo_pomeriggio", getString(R.string.primo_pomeriggio));

		 if (preferences.getString("tardo_pomeriggio", "").equals(""))
			 editor.putString("tardo_pomeriggio", getString(R.string.tardo_pomeriggio));

		 if (preferences.getString("sera", "").equals(""))
			 editor.putString("sera", getString(R.string.sera));

		 if (preferences.getString("notte", "").equals(""))
			 editor.putString("notte", getString(R.string.notte));

		 if (preferences.getString("periodocustoms1", "").equals(""))
			 editor.putString("periodocustoms1", getString(R.string.custom7));

		 if (preferences.getString("periodocustoms2", "").equals(""))
			 editor.putString("periodocustoms2", getString(R.string.custom8));

		 if (preferences.getString("periodocustoms3", "").equals(""))
			 editor.putString("periodocustoms3", getString(R.string.custom9));

		 if (preferences.getString("periodocustoms4", "").equals(""))
			 editor.putString("periodocustoms4", getString(R.string.custom10));


		 // commit writes synchronously, so the defaults are stored before any later screen reads
		 // them.
		 editor.commit();


		 setContentView(R.layout.splash);
		 
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 TextView text = (TextView)findViewById(R.id.textsplash);
		 // If getVersionName returns null, the concatenation shows "Ver null".
		 text.setText("Ver " + getVersionName(this, SplashActivity.class));


		 marshMallowPermission = new MarshMallowPermission(this);

         // check permission
         requestPermLocation();

	 }

    /**
     * When location is missing and requestPermissionForLocation returns true, the chain pauses
     * until onPermissionsGranted or onPermissionsDenied. When it returns false, the chain moves
     * straight on to the storage step.
     */
    private void requestPermLocation(){

        if (!marshMallowPermission.checkLocationPermission()){
            Log.d("SplashActivity", "checkLocationPermission -> call requestPermissionForLocation");
            if (!marshMallowPermission.requestPermissionForLocation()){
                requestPermExternalStorage();
                return;
            }
        }else{
            requestPermExternalStorage();
        }

    }

    /**
     * Same pattern for storage, except the next step is startThread.
     */
    private void requestPermExternalStorage(){

        if (!marshMallowPermission.checkStoragePermission()){
            Log.d("SplashActivity", "checkStoragePermission -> call requestPermissionForExternalStorage");
            if (!marshMallowPermission.requestPermissionForExternalStorage()){
                startThread();
                return;
            }
        }else{
            startThread();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Log.d("SplashActivity", "onRequestPermissionsResult -> requestCode: " + requestCode);
        Log.d("SplashActivity", "onRequestPermissionsResult -> permissions: " + permissions.length);
        for (String string: permissions)
            Log.d("SplashActivity", "" + string);
        Log.d("SplashActivity", "onRequestPermissionsResult -> grantResults: " + grantResults.length);
        for (int i: grantResults)
            Log.d("SplashActivity", "" + i);

        // Forwards the result so EasyPermissions calls onPermissionsGranted or onPermissionsDenied
        // on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);

    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

        Log.d("SplashActivity", "onPermissionsGranted");

        // Granted and denied both continue the chain the same way: a location answer leads to the
        // storage step, and any other request code starts the timer, so a refusal never stops
        // startup.
        if (requestCode == MarshMallowPermission.LOCATION_PERMISSION_REQUEST_CODE){
            requestPermExternalStorage();
        }else{
            startThread();
        }

    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {

        Log.d("SplashActivity", "onPermissionsDenied");

        if (requestCode == MarshMallowPermission.LOCATION_PERMISSION_REQUEST_CODE){
            requestPermExternalStorage();
        }else{
            startThread();
        }

    }

    private void startThread(){



        // The two-second wait runs off the UI thread; an interrupt just ends the wait early.
        Thread stthread=new Thread(new Runnable() {
            public void run() {
                // lo splash deve avere un tempo minimo

                try
                {
                    // wait needs the monitor of the object it is called on, which here is the
                    // Runnable itself.
                    synchronized(this)
                    {
                        wait(2000);
                    }
                }
                catch(InterruptedException ex)
                {
                }
                finish();

                Intent ai;
                DatabaseHelper dh = new DatabaseHelper(SplashActivity.this);
                SQLiteDatabase db = dh.getReadableDatabase();
                Cursor c=db.rawQuery("select * from t_parametri",null);
                // Only the row count matters. Example: PRIVACY_READ 1 with 0 rows leads to
                // LicenzaActivity, while PRIVACY_READ 0 leads to PrivacyActivity whatever the
                // count.
                int nparams=c.getCount();
                c.close();
                if(nparams==0) {
                    if (preferences.getInt("PRIVACY_READ", 0) == 0)
                        ai= new Intent(SplashActivity.this, PrivacyActivity.class);
                    else
                        ai= new Intent(SplashActivity.this, LicenzaActivity.class);

                    startActivity(ai);
                }else {
                    if (preferences.getInt("PRIVACY_READ", 0) == 0)
                        ai= new Intent(SplashActivity.this, PrivacyActivity.class);
                    else
                        ai= new Intent(SplashActivity.this, TabMenuActivity.class);
                    startActivity(ai);
                }
                dh.close();
            }
        });
        stthread.start();

    }


    /**
     * Returns the versionName of the package that owns cls, or null when the package manager
     * cannot find that package.
     */
    private String getVersionName(Context context, Class<?> cls) {
		
		  try {

		    ComponentName comp = new ComponentName(context, cls);

		    PackageInfo pinfo = context.getPackageManager().getPackageInfo(comp.getPackageName(), 0);

		    return pinfo.versionName;

		  } catch (PackageManager.NameNotFoundException e) {

		    return null;

		  }

		}

    private MarshMallowPermission marshMallowPermission;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;

    @Override
    protected void onNewIntent(Intent intent) {

        // An intent with no action is dropped before it reaches the superclass.
        if(intent.getAction()==null)
            return ;

        Log.d("onNewIntent","Ricevuto intent SPlash");

        // maybe also call the super to ensure that all intents still
        // fire their event again
        super.onNewIntent(intent);
    }






}
