/*
 * Lets the user link the app to S Health through SHealthManager and store the 'shealth' choice in
 * t_parametri. A checkbox starts from the stored value and writes 'S' or 'N' back whenever it
 * changes. The connect button asks SHealthManager to connect, and the outcome comes back as a
 * broadcast on SHEALTH_BROADCAST. The receiver shows a dialog with a success text or the received
 * message, and its OK button closes the screen. The writable database and the receiver live from
 * onCreate until onDestroy releases them.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.utility.SHealthManager;

public class ShealthDisclaimer extends Activity {

	
	private CheckBox ricorda;
	private BroadcastReceiver Shealthreceiver;
	private Button connecttoShealth;
	private Button disconnecttoShealth;
	/**
	 * Static, so the manager created here stays reachable from other classes; each onCreate
	 * replaces it.
	 */
	public static SHealthManager Smana ;
	/**
	 * Kept open for the activity's life so the checkbox listener can write without reopening it.
	 */
	SQLiteDatabase dbw;
	DatabaseHelper dh;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shealth_disclaimer);
		final CheckBox reme = (CheckBox) findViewById(R.id.checkBoxremember);
		dh = new DatabaseHelper(this);
		dbw = dh.getWritableDatabase();
		// Reads the first row of t_parametri; the box starts checked only when shealth is exactly
		// "S".
		Cursor c=dbw.rawQuery("select * from t_parametri",null);
		c.moveToNext();
		String shealth = c.getString(c.getColumnIndex("shealth"));
		if (shealth!=null) {
			if (shealth.equals("S"))
				reme.setChecked(true);
		}
		
		c.close();
		reme.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) { 
				ContentValues vals = new ContentValues();
				vals.put("shealth",reme.isChecked() ? "S": "N");
				// The where clause is null, so every row of t_parametri receives the new value.
				dbw.update("t_parametri", vals, null, null);
			}
		});
	 	  Shealthreceiver = new BroadcastReceiver() {
				//Handles the broadcast message sent by SHealthManager.
				@Override
				public void onReceive(Context context, Intent intent) {
				
					// The status arrives in the "messaggio" extra; any value other than
					// SHEALTH_available is shown as the dialog text itself.
					final String  mess = intent.getStringExtra("messaggio");
					if (mess.equals(SHealthManager.SHEALTH_available)) {
						// Each dialog is built on the UI thread, and both OK buttons finish the
						// activity.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
	   AlertDialog alertDialog = new AlertDialog.Builder(ShealthDisclaimer.this).create();
						            // Setting Dialog Title
						            alertDialog.setTitle("S Health");
						            // Setting Dialog Message
						            alertDialog.setMessage(getApplicationContext().getString(R.string.shealth_conn_done));
						     
						            
						            // Setting OK Button
						            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						  
							        public void onClick(DialogInterface dialog, int which) {
							        
							        finish();
							        }
						    });
						            alertDialog.setIcon(R.drawable.shealthicon);
						  
						// Showing Alert Message
						alertDialog.show();
							}
						});
					}else{
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								
	   AlertDialog alertDialog = new AlertDialog.Builder(ShealthDisclaimer.this).create();
						            // Setting Dialog Title
						            alertDialog.setTitle("S Health");
						            // Setting Dialog Message
						            alertDialog.setMessage(mess);
						     
						            
						            // Setting OK Button
						            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						  
							        public void onClick(DialogInterface dialog, int which) {
							        
							        finish();
							        }
						    });
						            alertDialog.setIcon(R.drawable.shealthicon);
						  
						// Showing Alert Message
						alertDialog.show();
							}
						});
					}
				}
			};
			// Registered here and unregistered in onDestroy, so connection results arrive only
			// while this screen exists.
			registerReceiver(Shealthreceiver, new IntentFilter(SHealthManager.SHEALTH_BROADCAST));
			  Smana  = new SHealthManager(getApplicationContext());
			   connecttoShealth = (Button) findViewById(R.id.connectShealthbtn);
			   connecttoShealth.setOnClickListener(new View.OnClickListener() {
					
					@Override
				public void onClick(View arg0) {
						  Smana.connettiToShealth(getApplicationContext());
					} 
				});
	}
  
	@Override
	protected void onDestroy() {
	// The receiver goes first, then the database and its helper opened in onCreate.
	unregisterReceiver(Shealthreceiver);
	dbw.close();
	dh.close();
	
	super.onDestroy();
	}	


}
