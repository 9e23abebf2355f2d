/*
 * Shows the privacy text and, on acceptance, records it and moves on: to LicenzaActivity when
 * t_parametri has no rows yet, otherwise to TabMenuActivity. Back is ignored, so this screen can
 * only be left by accepting.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import it.torrovia.lite.db.DatabaseHelper;

/**
 * Privacy screen. Acceptance is stored as PRIVACY_READ = 1 in the private "Torrovia" preferences.
 */
public class PrivacyActivity extends Activity {
	
	
	private SharedPreferences preferences;
	private SharedPreferences.Editor editor;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// The editor is kept in a field for use by accettaprivacy.
		preferences = this.getSharedPreferences("Torrovia", Activity.MODE_PRIVATE);
		editor = preferences.edit();

		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	public void accettaprivacy(View v) {
		
		
		DatabaseHelper mDh = new DatabaseHelper(this);
		SQLiteDatabase dbr = mDh.getReadableDatabase();
		
		// commit writes the flag synchronously before the next screen starts.
		editor.putInt("PRIVACY_READ",1);
		editor.commit();

		
        Cursor c = dbr.rawQuery("select * from t_parametri", null);
        int i = c.getCount();
        c.close();

        // An empty t_parametri sends the user to the license screen, whose acceptance inserts the
        // settings row.
        if(i==0){
            startActivity(new Intent(this, LicenzaActivity.class));        	
        }
        else{
           startActivity(new Intent(this, TabMenuActivity.class));        	
        }
        
        mDh.close();
	}
	
    /**
     * The empty override keeps Back from leaving this screen.
     */
    @Override
    public void onBackPressed() {

    }


}
