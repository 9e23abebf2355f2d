package it.torrovia.lite;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;

import it.torrovia.lite.db.DatabaseHelper;

/**
 * Licence screen. Accepting seeds the default parameters when none exist, then opens the main
 * menu.
 */
public class LicenzaActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.licenza);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void accetta(View v) {
		DatabaseHelper mDh = new DatabaseHelper(this);
		SQLiteDatabase db = mDh.getWritableDatabase();
		SQLiteDatabase dbr = mDh.getReadableDatabase();

		Cursor c = dbr.rawQuery("select * from t_parametri", null);

		int i = c.getCount();
		c.close();

		// Only when t_parametri is empty, a single row with _id 1, the default flags and the
		// time-slot boundaries (the four custom ones at "24:00", as onUpgrade sets them) is
		// inserted. Existing settings are left untouched.
		if (i == 0) {
			ContentValues cv = new ContentValues();
			
			cv.put("_id", "1");
			cv.put("chetoni", "S");
			cv.put("insulina", "S");
			cv.put("digiuno", "24:00");
			cv.put("mattino", "06:00");
			cv.put("primo_pomeriggio", "12:00");
			cv.put("tardo_pomeriggio", "16:00");
			cv.put("sera", "19:00");
			cv.put("notte", "21:00");
			cv.put("periodocustoms1", "24:00");
			cv.put("periodocustoms2", "24:00");
			cv.put("periodocustoms3", "24:00");
			cv.put("periodocustoms4", "24:00");
			db.insert("t_parametri", null, cv);
		}

		dbr.close();
		db.close();
		mDh.close();
		
		startActivity(new Intent(this, TabMenuActivity.class));
	}
	
	/**
	 * Back is ignored, so the licence must be accepted to continue.
	 */
	@Override
	public void onBackPressed() {
		//Do nothing
	}
	
	

}
