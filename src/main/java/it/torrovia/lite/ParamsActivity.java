/*
 * Keeps the patient settings screen and the t_parametri row in step, and unlocks the parent's tabs
 * once the profile is complete. onCreate only finds views and attaches listeners. onResume reads
 * the stored row into the controls; since setSelection and setChecked fire those listeners, many
 * loaded values are written back unchanged and the period end labels are redrawn. Every write uses
 * update with a null where clause, so it applies to every row, while reads take the first row
 * only. onPause saves the ten period names to the preferences and stops the repeating field check
 * that onResume starts.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.utility.SHealthManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Settings screen for the patient profile, units, meter and daily periods. It runs as a tab of a
 * TabActivity parent. Most controls write to the single-row t_parametri table as soon as they
 * change, while period names and MAXPERI live in the "Torrovia" preferences.
 */
public class ParamsActivity extends Activity implements PopupMenu.OnMenuItemClickListener{

	
	/**
	 * Text fields of the profile. Each one except txtDataNascita is saved when it loses focus, by
	 * a MyFocusListener keyed on its column name; the birth date is written only by the date
	 * picker listener.
	 */
	private EditText nome;
	private EditText webserver;
	private EditText barcodeaero;
	private EditText PID;
	private EditText cognome;
	private EditText mailMedico;
	private EditText txtDataNascita;
	private EditText livello_basso;
	private EditText livello_alto;
	
	private RadioButton sessoMaschio;
	private RadioButton sessoFemmina;

	/**
	 * Taken once in onCreate from the "Torrovia" preferences and reused by every handler that
	 * changes MAXPERI, the period names or edit_showdel.
	 */
	private SharedPreferences.Editor editor;
	private SharedPreferences preferences;
	
	private RadioGroup radioSesso;
	SQLiteDatabase dbr2;
	DatabaseHelper dh2;
	
	/**
	 * Start-hour pickers for the six fixed periods, each bound to a MyHourAdapter that writes the
	 * chosen "HH:00" text to the column of the same period.
	 */
	Spinner spinnerDigiuno;
	Spinner spinnerMattino;
	Spinner spinnerPrimo;
	Spinner spinnerTardo;
	Spinner spinnerSera;
	Spinner spinnerNotte;
	
	/**
	 * Start-hour pickers for the four optional periods; how many of them are active follows
	 * MAXPERI, which ranges from 6 to 10.
	 */
	Spinner spinnerCustom1;
	Spinner spinnerCustom2;
	Spinner spinnerCustom3;
	Spinner spinnerCustom4;
	
	Spinner spinnerMeter;
	Spinner spinneraerotype;
	Spinner spinnerNonaero;
	
	/**
	 * Period start strings read from the row in onResume, used there to reselect the hour spinners
	 * and fill the end labels.
	 */
	String digiuno;
	String mattino;
	String primo_pomeriggio;
	String tardo_pomeriggio;
	String sera;
	String notte;
	
	String custom1;
	String custom2;
	String custom3;
	String custom4;
	
	/**
	 * Toggles for periods seven to ten; with MAXPERI n, the toggles from 7 up to n are the checked
	 * ones.
	 */
	ToggleButton toggl7;
	ToggleButton toggl8;
	ToggleButton toggl9;
	ToggleButton toggl10;
	
	Spinner spinnerGlicemia;
	Spinner spinnerCarboidrati;
	
	/**
	 * Labels that carry the required-field error for the two unit spinners, since a Spinner has no
	 * setError of its own.
	 */
	TextView lbUmGlicemia;
	TextView lbUmCarboidrati;
	TextView lbMeter;
	
	ArrayAdapter<CharSequence> adapterGlicemia;
	ArrayAdapter<CharSequence> adapterCarboidrati;
	ArrayAdapter<CharSequence> adapterMeter;
	ArrayAdapter<CharSequence> adapteraerotype;
	ArrayAdapter<CharSequence> adapterNonaerotype;
	
	ArrayAdapter<String> adapterDigiuno;
	ArrayAdapter<String> adapterMattino;
	ArrayAdapter<String> adapterPrimo;
	ArrayAdapter<String> adapterTardo;
	ArrayAdapter<String> adapterSera;
	ArrayAdapter<String> adapterNotte;
	
	ArrayAdapter<String> adapterCustom1;
	ArrayAdapter<String> adapterCustom2;
	ArrayAdapter<String> adapterCustom3;
	ArrayAdapter<String> adapterCustom4;
	
	/**
	 * Request code that matches the MeterChooseActivity result in onActivityResult.
	 */
	private static final int	RESULT_ACTIVITY_CHOOSE_METER = 46;

	DatabaseHelper dh;
	SQLiteDatabase dbr;
	SQLiteDatabase dbw;
	
	
	ToggleButton btnChetoni;
	ToggleButton btnautoweb;
	ToggleButton btnshowdel;
	ToggleButton btnInsulina;
	
	Button btnListaInsuline;
	Button connecttoShealth;
	
	/**
	 * Dialog id served by onCreateDialog and onPrepareDialog for the birth-date picker.
	 */
	private final int DATE_DIALOG_ID = 1;

	String um_glicemia;
	String um_carboidrati;
	String autoweb;
	String showDel;
	/**
	 * Column name of the text field that most recently gained focus, shared by all MyFocusListener
	 * instances; a field writes on focus loss only while this still names it.
	 */
	String lastFocus = "";

	/**
	 * Built on the main thread with the activity, so runnables posted to it run on the UI thread;
	 * it carries the repeating field check.
	 */
	private Handler handler = new Handler();
	
	/**
	 * Receiver for the S Health reply, kept in a field so the dialog button and a later pick of
	 * the permission item can unregister it.
	 */
	private BroadcastReceiver Shealthreceiver;
    /**
     * Twenty-four hour labels. List position i stands for hour i+1, so "01:00" is position 0 and
     * "24:00" is position 23; onResume relies on this to turn a stored hour back into a position.
     */
    public static String[] ore={"01:00","02:00","03:00","04:00","05:00","06:00","07:00","08:00","09:00","10:00","11:00","12:00","13:00","14:00","15:00","16:00","17:00","18:00","19:00","20:00","21:00","22:00","23:00","24:00"};
	Button nometersel;
	
	/**
	 * Copies of columns loaded in onResume; they hold empty strings until then.
	 */
	String meter = "";
	String chetoni = "";
	String insulina = "";
	String areo_type = "";
	String no_aero_type = "";
	String shealthdb = "";
	
	/**
	 * Filled from ore in onCreate and used as the items of all ten hour spinners.
	 */
	private List<String> listaOre;
	
	
	// Every 1.5 seconds marks the required fields that are still empty
	private Runnable runnableCheckfield = new Runnable(){
		   @Override 
		   public void run() {

		      // A new thread is started on each tick only to hand the checks back through
		      // runOnUiThread, so every view call below still runs on the UI thread.
		      new Thread(){
		         @Override
		         public void run() {
	
		            ParamsActivity.this.runOnUiThread(new Runnable(){
		               @Override

		               public void run() {         
		            	   	// Name and surname get the error set when empty, but this check never
		            	   	// clears their error, unlike the birth date and the unit labels below.
		            	   	if (nome.getText().toString().length()==0)  nome.setError(getString(R.string.required));
		            	   	if (cognome.getText().toString().length()==0)  cognome.setError(getString(R.string.required));
		            	   	if (txtDataNascita.getText().toString().length()==0)  txtDataNascita.setError(getString(R.string.required));
		            	   	else txtDataNascita.setError(null);
		            	   	// Position 0 of each unit spinner counts as not chosen, matching the
		            	   	// listeners that store only positions above 0.
		            	   	if (spinnerGlicemia.getSelectedItemPosition()==0) lbUmGlicemia.setError(getString(R.string.required));
		            	   	else lbUmGlicemia.setError(null);
		            	   	if (spinnerCarboidrati.getSelectedItemPosition()==0) lbUmCarboidrati.setError(getString(R.string.required));
		            	   	else lbUmCarboidrati.setError(null);
		               }
		             });
		         }
		      }.start();
		      // Reposts itself every 1500 ms, so the check repeats until handler.removeCallbacks
		      // runs from onPause or from the OK of the saved dialog; onResume starts it again
		      // with handler.post.
		      handler.postDelayed(this,1500); 
		   }
	};

	
    /**
     * Handles the entries of the popup shown by the connecttoShealth button. Every branch, the
     * default one included, returns true, so any item click counts as consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
	     switch (item.getItemId()) {
	         case R.id.connectsh:
	        	 Intent intent = new Intent(ParamsActivity.this, ShealthDisclaimer.class);
	 	        startActivity(intent);
	             return true;
	         case R.id.jumpShealth:
	        	 // Starts the S Health app through its package launch intent; any exception raised
	        	 // while doing so is swallowed, so the click then does nothing visible.
	        	 PackageManager pm = getPackageManager();
	 		    try {
	 			    	 Intent intent2 = pm.getLaunchIntentForPackage("com.sec.android.app.shealth");
	 			    	startActivity(intent2);
	 			    	
	 			 	} catch (Exception e) {
	 			}	 
	             return true;

	         case R.id.permission:
	        	 // A receiver from an earlier pick that got no reply, or whose dialog was closed
	        	 // with Back, is unregistered before the field takes the new one.
	        	 try{
	        		 unregisterReceiver(Shealthreceiver);
	        	 }catch(Exception e){
	        	 }
	        	 Shealthreceiver = new BroadcastReceiver(){
	    	    	
	    	    	@Override
	    			public void onReceive(Context context, Intent intent) {

	    				// The reply text arrives in the "messaggio" extra. The SHEALTH_available
	    				// value ends the wait quietly by unregistering; any other text is shown
	    				// unchanged as the dialog message.
	    				final String mess = intent.getStringExtra("messaggio");
	    				
	    				if(mess.equals(SHealthManager.SHEALTH_available))
	    					 unregisterReceiver(Shealthreceiver);
	    				else {
	    			
	    					// A receiver registered without a handler gets onReceive on the main
	    					// thread, so runOnUiThread runs this block at once.
	    					ParamsActivity.this.runOnUiThread(new Runnable() {
	    					  public void run() {
	    					      
	    			    		AlertDialog alertDialog = new AlertDialog.Builder(ParamsActivity.this).create();
	    			    		
	    				        // Setting Dialog Title
	    				        alertDialog.setTitle("S Health");

	    				        // Setting Dialog Message
	    				        alertDialog.setMessage(mess);

	    				        // Setting OK Button
	    				        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
	    				                public void onClick(DialogInterface dialog, int which) {
	    				                	// Wrapped so that a receiver already removed, for
	    				                	// example by a later pick of the permission item, does
	    				                	// not throw out of the click.
	    				                	try{
	    				                		 unregisterReceiver(Shealthreceiver);
	    				                	}
	    				                	catch(Exception e){
	    				                	}
	    				                }
	    				        });

	    				        // Showing Alert Message
	    				        alertDialog.setIcon(R.drawable.shealthicon);
	    				        alertDialog.show(); 

	    					  }
	    					});

	    					
	    				}
	    					
	    					
	    			}
	    		};
	    		// The receiver is registered before connecting so the result broadcast is not
	    		// missed. It is unregistered once the message equals SHEALTH_available; otherwise
	    		// it is unregistered with the dialog's OK, or else at the next pick of this item.
	    		registerReceiver(Shealthreceiver, new IntentFilter(SHealthManager.SHEALTH_BROADCAST)); 	 
	            // A new SHealthManager on the application context is made for each pick, and its
	            // isManagepermission flag is set before connettiToShealth is called.
	            SHealthManager mShealthManager = new SHealthManager(getApplicationContext()); 
	            mShealthManager.isManagepermission=true;
	    		mShealthManager.connettiToShealth(getApplicationContext());
	    		
	    		return true;
	         default:
	             return true;
	     }
    }
    
    /**
     * Wires every control once and loads no stored values; onResume fills the controls each time
     * the screen comes back, and that order matters because the listeners attached here also fire
     * on those fills.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		
        // The same preferences file and editor serve MAXPERI, the ten period names and the
        // edit_showdel flag.
        preferences = getSharedPreferences("Torrovia", Activity.MODE_PRIVATE);
		editor = preferences.edit();
        
		// The layout must be set before any findViewById below, or the lookups return null and the
		// listener setup fails.
		this.setContentView(R.layout.parametri);
		
		dh=new DatabaseHelper(this);

		// Opened once and used by every listener that writes to t_parametri for the life of the
		// activity.
		dbw=dh.getWritableDatabase();
		
		nome 			= (EditText) this.findViewById(R.id.txtNome);
		webserver		= (EditText) this.findViewById(R.id.txtWebserverinside);
		barcodeaero		= (EditText) this.findViewById(R.id.editbarcode);
		PID				= (EditText) this.findViewById(R.id.txtPID);
		
		lbUmGlicemia 	= (TextView) this.findViewById(R.id.lbUmGlicemia);
		lbUmCarboidrati = (TextView) this.findViewById(R.id.lbUmCarboidrati);
		lbMeter			= (TextView) this.findViewById(R.id.lbMeter);
		livello_basso	= (EditText) this.findViewById(R.id.txtLivelloBasso);
		livello_alto	= (EditText) this.findViewById(R.id.txtLivelloAlto);
		nometersel 		= (Button) 	 this.findViewById(R.id.btnnometer);
		connecttoShealth = (Button) 	 this.findViewById(R.id.connectsid);
        // Shows the S Health popup anchored on the button; item clicks come back to
        // onMenuItemClick of this activity.
        connecttoShealth.setOnClickListener(new View.OnClickListener() {
			 @Override
			 public void onClick(View v) {

				 PopupMenu popup = new PopupMenu(ParamsActivity.this, v);
				 popup.setOnMenuItemClickListener(ParamsActivity.this);
				 popup.inflate(R.menu.popup_menu);
				 popup.show();

			 }
		 });

		
		cognome 		= (EditText) this.findViewById(R.id.txtCognome);
		mailMedico 		= (EditText) this.findViewById(R.id.txtMailMedico);
		sessoMaschio	= (RadioButton) this.findViewById(R.id.radioMaschio);
		sessoFemmina	= (RadioButton) this.findViewById(R.id.radioFemmina);
		radioSesso		= (RadioGroup) this.findViewById(R.id.radioGroupSesso);
		
		radioSesso.setOnCheckedChangeListener (new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			ContentValues ins_values = new ContentValues();
			
			// Only the female button stores "F"; any other checked id stores "M". The setChecked
			// calls in onResume also land here and write the loaded value back.
			if (checkedId==R.id.radioFemmina) ins_values.put("sesso", "F");
			else ins_values.put("sesso", "M");

			// A null where clause makes the update apply to every row of t_parametri.
			dbw.update("t_parametri", ins_values, null, null);
			
			}
		});
		
		// Each field saves under the column named here, so the string must match a t_parametri
		// column exactly.
		nome.setOnFocusChangeListener(new MyFocusListener("nome"));
		cognome.setOnFocusChangeListener(new MyFocusListener("cognome"));
		webserver.setOnFocusChangeListener(new MyFocusListener("web_server"));
		barcodeaero.setOnFocusChangeListener(new MyFocusListener("barcode_areo"));
		PID.setOnFocusChangeListener(new MyFocusListener("PID"));
		txtDataNascita = (EditText) this.findViewById(R.id.txtDataNascita);
		// The birth date is not typed in: a click opens the picker, whose listener stores the date
		// and shows it again.
		txtDataNascita.setOnClickListener(new android.view.View.OnClickListener() {

			public void onClick(View v) {
				// showDialog builds the dialog once through onCreateDialog and calls
				// onPrepareDialog before every showing.
				showDialog(DATE_DIALOG_ID);
		
			}
		});

		
		
		
		mailMedico.setOnFocusChangeListener(new MyFocusListener("mail_medico"));
		livello_basso.setOnFocusChangeListener(new MyFocusListener("livello_basso"));
		livello_alto.setOnFocusChangeListener(new MyFocusListener("livello_alto"));
		
		spinnerGlicemia = (Spinner) this.findViewById(R.id.txtUmGlicemia);
        adapterGlicemia = ArrayAdapter.createFromResource(this, R.array.um_glicemia_array, android.R.layout.simple_spinner_item);
        adapterGlicemia.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGlicemia.setAdapter(adapterGlicemia);
        spinnerGlicemia.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        		// Position 0 is the unset entry and is never stored; any other position is saved
        		// as its index in text, so position 2 is stored as "2".
        		if (pos!=0){
        			
        			ContentValues ins_values = new ContentValues();
        			
        			ins_values.put("um_glicemia", pos+"");
        			
        			dbw.update("t_parametri", ins_values, null, null);
        			// Disabling the spinner locks the unit once chosen; onResume also disables it
        			// whenever a unit is already stored.
        			spinnerGlicemia.setEnabled(false);
        			
        			ContentValues ins_values1 = new ContentValues();
        			
        			// A unit choice may complete the profile, so the tab lock is rechecked.
        			_checkUM();
        		}
        }
        	
        	@Override
        	  public void onNothingSelected(AdapterView<?> adapterView) {
        	    return;
        	  } 
        });
        
// visualizzazione dei periodi
        	
        		toggl7 = (ToggleButton)this.findViewById(R.id.toggleper7);
        		toggl8 = (ToggleButton)this.findViewById(R.id.toggleper8);
        		toggl9 = (ToggleButton)this.findViewById(R.id.toggleper9);
        		toggl10 = (ToggleButton)this.findViewById(R.id.toggleper10);
        		
        		// These toggles are set before their listeners are attached below, so this initial
        		// state writes nothing. With MAXPERI 8, toggles 7 and 8 end checked and 9 and 10
        		// unchecked; any value outside 7 to 10, the default 6 included, unchecks all four.
        		if (preferences.getInt("MAXPERI", 6)==10){
        			toggl10.setChecked(true);
        			toggl9.setChecked(true);
        			toggl8.setChecked(true);
        			toggl7.setChecked(true);
        		}
        		else if (preferences.getInt("MAXPERI", 6)==9){
        			toggl10.setChecked(false);
        			toggl9.setChecked(true);
        			toggl8.setChecked(true);
        			toggl7.setChecked(true);
        		}
        		else if (preferences.getInt("MAXPERI", 6)==8){
        			toggl10.setChecked(false);
        			toggl9.setChecked(false);
        			toggl8.setChecked(true);
        			toggl7.setChecked(true);
        		}
        		else if (preferences.getInt("MAXPERI", 6)==7){
        			toggl10.setChecked(false);
        			toggl9.setChecked(false);
        			toggl8.setChecked(false);
        			toggl7.setChecked(true);
        		}
        		else{
        			toggl10.setChecked(false);
        			toggl9.setChecked(false);
        			toggl8.setChecked(false);
        			toggl7.setChecked(false);
        		}
            		
        		// Toggle n may only move MAXPERI by one: it turns on only from n-1 and off only
        		// from n, and every other change is undone by setting the toggle back, which fires
        		// this listener once more with no further effect.
        		toggl7.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		   // is fired when we click on the checkbox, as well as 
        		    // if u changed the state of toggle button programmatically

        		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        			   // Only the count changes when a period is added; the end label of the new
        			   // last period is filled the next time digiuno is selected or onResume runs.
        			   if (preferences.getInt("MAXPERI", 6)==6){
        				   
        		    		editor.putInt("MAXPERI",7);
        		    		// Committed at once so that the next callback, which reads preferences
        		    		// again, sees the new count.
        		    		editor.commit();
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)==7){
        				   // The last period ends where digiuno starts, so txtcustom1_2 held the
        				   // digiuno hour; removing period seven moves that text to txtNotte2, the
        				   // end label of the new last period, and clears txtcustom1_2.
        				   TextView tv = (TextView) findViewById(R.id.txtNotte2);
        				   tv.setText(((TextView) findViewById(R.id.txtcustom1_2)).getText().toString());
        				   ((TextView) findViewById(R.id.txtcustom1_2)).setText("");
   		    		
        				   editor.putInt("MAXPERI",6);
   		    		
        				   editor.commit();

   		    		
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)<7){
        				   
        				   // Reached only for counts below 6, where the toggle is forced off; for
        				   // counts of 8 or more the last branch forces it back on, since period
        				   // seven cannot be removed while later periods exist.
        				   buttonView.setChecked(false);

        			   }
        			   else  

        		            buttonView.setChecked(true);

        		   }
        		});

        		// Example at MAXPERI 6: turning toggle 8 on matches neither 7 nor 8, and 6 is
        		// below 8, so the toggle is switched back off and MAXPERI stays 6.
        		toggl8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		   // is fired when we click on the checkbox, as well as 
        		    // if u changed the state of toggle button programmatically

        		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        			   // From MAXPERI 7 the eighth period becomes the last one.
        			   if (preferences.getInt("MAXPERI", 6)==7){
        				   
        		    		editor.putInt("MAXPERI",8);
        		    		editor.commit();
        		    		
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)==8){
        				   // Removing period eight moves the digiuno end label from txtcustom2_2
        				   // back to txtcustom1_2 and clears txtcustom2_2.
        				   TextView tv = (TextView) findViewById(R.id.txtcustom1_2);
        				   tv.setText(((TextView) findViewById(R.id.txtcustom2_2)).getText().toString());
        				   ((TextView) findViewById(R.id.txtcustom2_2)).setText("");
   		    		
        				   editor.putInt("MAXPERI",7);
   		    		
        				   editor.commit();
        				   
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)<8){
        				   
        				   // Below 7 this toggle cannot be on; at 9 or 10 the last branch sets it
        				   // back on, so turning toggle 8 off at MAXPERI 9 is undone.
        				   buttonView.setChecked(false);

        			   }
        			   else  

        		            buttonView.setChecked(true);

        		   }
        		});

        		// Same stepping rule for period nine: on only from MAXPERI 8, off only from 9.
        		toggl9.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		   // is fired when we click on the checkbox, as well as 
        		    // if u changed the state of toggle button programmatically

        		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        			   if (preferences.getInt("MAXPERI", 6)==8){
        				   
        		    		editor.putInt("MAXPERI",9);
        		    		editor.commit();
        		    		
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)==9){
        				   
        				   // Period eight becomes last again, so the digiuno end label moves from
        				   // txtcustom3_2 to txtcustom2_2.
        				   TextView tv = (TextView) findViewById(R.id.txtcustom2_2);
        				   tv.setText(((TextView) findViewById(R.id.txtcustom3_2)).getText().toString());
        				   ((TextView) findViewById(R.id.txtcustom3_2)).setText("");
   		    		
        				   editor.putInt("MAXPERI",8);
   		    		
        				   editor.commit();

        			   }
        			   else if (preferences.getInt("MAXPERI", 6)<9){
        				   
        				   // Below 8 the toggle is forced off; at 10 the last branch forces it
        				   // back on.
        				   buttonView.setChecked(false);
        			   }
        			   else  

        		            buttonView.setChecked(true);
        		    	
        		   }
        		});

        		// Period ten is the highest: it turns on only from MAXPERI 9, and at 10 any change
        		// turns it off again.
        		toggl10.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        		   // is fired when we click on the checkbox, as well as 
        		    // if u changed the state of toggle button programmatically

        		   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        			   if (preferences.getInt("MAXPERI", 6)==9){
        				   
        		    		editor.putInt("MAXPERI",10);
        		    		editor.commit();
        		    		
        			   }
        			   else if (preferences.getInt("MAXPERI", 6)==10){
        				   // Moves the digiuno end label from txtcustom4_2 to txtcustom3_2 as
        				   // period nine becomes last.
        				   TextView tv = (TextView) findViewById(R.id.txtcustom3_2);
        				   tv.setText(((TextView) findViewById(R.id.txtcustom4_2)).getText().toString());
        				   ((TextView) findViewById(R.id.txtcustom4_2)).setText("");
        				   editor.putInt("MAXPERI",9);
   		    		
        				   editor.commit();

        			   }
        			   else if (preferences.getInt("MAXPERI", 6)<10){
        				   
        				   // Every count below 9 forces the toggle off; the last branch runs only
        				   // for counts above 10.
        				   buttonView.setChecked(false);
        				   

        			   }
        			   else  

        		            buttonView.setChecked(true);

        		   }
        		});
        		
        spinnerCarboidrati = (Spinner) this.findViewById(R.id.txtUmCarboidrati);
        adapterCarboidrati = ArrayAdapter.createFromResource(this, R.array.um_carboidrati_array, android.R.layout.simple_spinner_item);
        adapterCarboidrati.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCarboidrati.setAdapter(adapterCarboidrati);
        spinnerCarboidrati.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
        	@Override
        	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        		// Same storing and locking rule as the glucose unit.
        		if (pos!=0){

        			ContentValues ins_values = new ContentValues();
        			
        			ins_values.put("um_carboidrati", pos+"");
        			
        			dbw.update("t_parametri", ins_values, null, null);
        			
        			spinnerCarboidrati.setEnabled(false);	
        		}
        		// Unlike the glucose listener, the tab recheck runs here for position 0 as well.
        		_checkUM();
        }
        	
        	@Override
        	  public void onNothingSelected(AdapterView<?> adapterView) {
        	    return;
        	  } 
        });
        
        // Filled once from ore so that spinner position p always shows ore[p].
        listaOre=new ArrayList<String>();  
        
        for (int i=0;i<ore.length;i++)
        	listaOre.add(ore[i]);
        // Every hour spinner gets its own adapter over listaOre; onResume later reselects each one
        // from the stored hour text.
        spinnerDigiuno=(Spinner)findViewById(R.id.txtDigiuno);
        adapterDigiuno=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterDigiuno.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDigiuno.setAdapter(adapterDigiuno);
        
        spinnerMattino=(Spinner)findViewById(R.id.txtMattino);
        adapterMattino=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterMattino.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMattino.setAdapter(adapterMattino);
         
        spinnerPrimo=(Spinner)findViewById(R.id.txtPrimo);
        adapterPrimo=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterPrimo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerPrimo.setAdapter(adapterPrimo);

       
        spinnerTardo=(Spinner)findViewById(R.id.txtTardo);
        adapterTardo=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterTardo.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTardo.setAdapter(adapterTardo);
        
        spinnerSera=(Spinner)findViewById(R.id.txtSera);
        adapterSera=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterSera.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSera.setAdapter(adapterSera);      

        spinnerNotte=(Spinner)findViewById(R.id.txtNotte);
        adapterNotte=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterNotte.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerNotte.setAdapter(adapterNotte);
        
        spinnerCustom1=(Spinner)findViewById(R.id.txtcustom1);
        adapterCustom1=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterCustom1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustom1.setAdapter(adapterCustom1);
        
        spinnerCustom2=(Spinner)findViewById(R.id.txtcustom2);
        adapterCustom2=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterCustom2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustom2.setAdapter(adapterCustom2);
        
        spinnerCustom3=(Spinner)findViewById(R.id.txtcustom3);
        adapterCustom3=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterCustom3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustom3.setAdapter(adapterCustom3);
       
        spinnerCustom4=(Spinner)findViewById(R.id.txtcustom4);
        adapterCustom4=new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, listaOre);
        adapterCustom4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCustom4.setAdapter(adapterCustom4);
        
        // Each listener writes the chosen hour to the column named here and refreshes the end
        // label of the period that comes before it.
        spinnerDigiuno.setOnItemSelectedListener(new MyHourAdapter("digiuno"));
        spinnerMattino.setOnItemSelectedListener(new MyHourAdapter("mattino"));
        spinnerPrimo.setOnItemSelectedListener(new MyHourAdapter("primo_pomeriggio"));
        spinnerTardo.setOnItemSelectedListener(new MyHourAdapter("tardo_pomeriggio"));
        spinnerSera.setOnItemSelectedListener(new MyHourAdapter("sera"));
        spinnerNotte.setOnItemSelectedListener(new MyHourAdapter("notte"));
        spinnerCustom1.setOnItemSelectedListener(new MyHourAdapter("periodocustoms1"));
        spinnerCustom2.setOnItemSelectedListener(new MyHourAdapter("periodocustoms2"));
        spinnerCustom3.setOnItemSelectedListener(new MyHourAdapter("periodocustoms3"));
        spinnerCustom4.setOnItemSelectedListener(new MyHourAdapter("periodocustoms4"));
       
        spinnerMeter = (Spinner) this.findViewById(R.id.txtMeter);
        spinneraerotype = (Spinner) this.findViewById(R.id.txtmeteraero);
        spinnerNonaero  = (Spinner) this.findViewById(R.id.txtmeterNonaero);
        
        // One meter list and two type lists; only one type list is shown at a time, chosen by the
        // meter position in the listener below, in onActivityResult and in onResume.
        adapterMeter = ArrayAdapter.createFromResource(this, R.array.meter_array, R.layout.spinner_item);
        adapteraerotype = ArrayAdapter.createFromResource(this, R.array.meter_array_aero, R.layout.spinner_item);
        adapterNonaerotype = ArrayAdapter.createFromResource(this, R.array.meter_array_no_aero, R.layout.spinner_item);
        
        adapterMeter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapteraerotype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        adapterNonaerotype.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        spinneraerotype.setAdapter(adapteraerotype);
        spinnerNonaero.setAdapter(adapterNonaerotype);
        
        spinnerMeter.setAdapter(adapterMeter);
        spinnerMeter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
  @Override
  public void onItemSelected(
		 AdapterView<?> parent, View view, int pos, long id) {
		
	  	ContentValues ins_values = new ContentValues();
   	
	  	// The meter position is stored as text on every selection, including the one made when
	  	// onResume restores it.
	  	ins_values.put("meter", pos+"");
   	
	  	dbw.update("t_parametri", ins_values, null, null);
	  	
	  	// Positions 8, 9, 11 and 13 show the txtmeteraero spinner and hide txtmeterNonaero; every
	  	// other position does the reverse, with 10 as the exception below.
	  	if (pos==8 || pos==9 || pos==11 || pos==13){
	  		
			// dbr is replaced by a fresh readable handle, then the first row's areo_nfc_bt is
			// read, with a missing value taken as "1".
			dbr = dh.getReadableDatabase();
			Cursor c = dbr.rawQuery("select * from t_parametri", null);
      	        c.moveToNext();
      			String daer = c.getString(c.getColumnIndex("areo_nfc_bt"));
      			if (daer==null) daer="1";
      			c.close();
		
		    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.VISIBLE);
		    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.VISIBLE);
		  
		    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
		    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);		  		
		    // Both branches make the barcode label and field invisible, so the stored areo_nfc_bt
		    // does not change what is shown here.
		    if (daer.equals("1") ){
		    	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
		    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
		  		}
		    else{
		      	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
		    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
		  		}
	  	}
	  	else {
		    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
		    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
		    
		    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.VISIBLE);
		    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.VISIBLE);
	  		
		    ((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
	    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
		    
		    // Position 10 hides both type spinners, leaving only the meter choice on screen.
		    if (pos==10){
			    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
			    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
			    
			    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
			    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);
		    }
	  	}
        }

  @Override
  public void onNothingSelected(AdapterView<?> adapterView) {
    return;
  } 
        });

        spinneraerotype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
        	  @Override
        	  public void onItemSelected(
        			 AdapterView<?> parent, View view, int pos, long id) {
        		  // Both positions leave the barcode label and field invisible; only the stored
        		  // value differs between them.
        		  if (pos==1) {
        			    ((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
    			    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
        			  
        		  }
        		  else {
        			  ((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
        			  ((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
        		  }
        		  ContentValues ins_values = new ContentValues();
              	
        		  // Stored as the position in text; onResume parses it back into a spinner index.
        		  ins_values.put("areo_nfc_bt", pos+"");
              	
        		  dbw.update("t_parametri", ins_values, null, null);

        	  }

        	  @Override
        	  public void onNothingSelected(AdapterView<?> adapterView) {
        	    return;
        	  } 
        });
        
        spinnerNonaero.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
        	
      	  @Override
      	  public void onItemSelected(
      			 AdapterView<?> parent, View view, int pos, long id) {
      		  
      		  	ContentValues ins_values = new ContentValues();
            	
              	// Same text-position encoding for the second type list, restored by onResume in
              	// the same way.
              	ins_values.put("noareo_bt_btle", pos+"");
              	
              	dbw.update("t_parametri", ins_values, null, null);

      	  }

      	  @Override
      	  public void onNothingSelected(AdapterView<?> adapterView) {
      	    return;
      	  } 
      });

		btnChetoni = (ToggleButton)this.findViewById(R.id.btnChetoni);
		btnChetoni.setOnClickListener(new Button.OnClickListener() {

			@Override
			public void onClick(View v) {

				ContentValues ins_values = new ContentValues();

				// Stored as "S" when checked and "N" otherwise, the encoding every toggle here
				// uses and onResume reads back.
				ins_values.put("chetoni",btnChetoni.isChecked()?"S":"N");

				dbw.update("t_parametri", ins_values, null, null);
				
				
   		     	// Needs the activity to run inside a TabActivity; the parent's tab at index 1 is
   		     	// shown only while btnChetoni is checked.
   		     	TabHost tabhost=((TabActivity)getParent()).getTabHost();
   		     	
   		    	if (btnChetoni.isChecked())
   					tabhost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);
   		    	else tabhost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
				

			}
		});
		
		btnautoweb = (ToggleButton)this.findViewById(R.id.btnautoserver);
		btnautoweb.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				ContentValues ins_values = new ContentValues();

				// Same "S"/"N" encoding for web_server_auto.
				ins_values.put("web_server_auto",btnautoweb.isChecked()?"S":"N");

				dbw.update("t_parametri", ins_values, null, null);

			}
		});	
		
		btnshowdel = (ToggleButton)this.findViewById(R.id.btnShowDel);
		btnshowdel.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				ContentValues ins_values = new ContentValues();

				ins_values.put("show_delete",btnshowdel.isChecked()?"S":"N");

				dbw.update("t_parametri", ins_values, null, null);
				// Besides the column, every click sets edit_showdel to 1 in the preferences,
				// whichever state the toggle ends in.
				editor.putInt("edit_showdel",1);
				editor.commit();

			}
		});	

		btnInsulina = (ToggleButton)this.findViewById(R.id.btnInsulina);
		btnInsulina.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				ContentValues ins_values = new ContentValues();

				ins_values.put("insulina",btnInsulina.isChecked()?"S":"N");

				dbw.update("t_parametri", ins_values, null, null);
				
				// btnListaInsuline is assigned only below, but this handler runs only on a click,
				// after onCreate has returned.
				if (btnInsulina.isChecked())
					btnListaInsuline.setEnabled(true);
				else 
					btnListaInsuline.setEnabled(false);

			}
		});	
		
		btnListaInsuline = (Button)this.findViewById(R.id.btnListaInsuline);
		
		// In onCreate insulina still holds its initial empty string, so the button starts
		// disabled; onResume then sets its state from the stored row.
		btnListaInsuline.setEnabled((insulina!=null && insulina.length()>0 && insulina.equals("S"))?true:false);
		
		btnListaInsuline.setOnClickListener(new Button.OnClickListener() {

			public void onClick(View v) {

				Intent intent = new Intent(ParamsActivity.this, InsulinaActivity.class);
				startActivity(intent);

			}
		});	
		
		// IME_FLAG_NO_FULLSCREEN keeps the keyboard from switching to full-screen extract mode, so
		// each field stays visible while typing.
		cognome.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		nome.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		mailMedico.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		PID.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		livello_alto.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		livello_basso.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		webserver.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN);
		 
    }
	
	/**
	 * Unlocks tabs 0 to 2 of the parent TabActivity when both units are stored and name, surname
	 * and birth date are filled; it never locks them again. Units come from the database, the
	 * three texts from the views as they stand now.
	 */
	protected void _checkUM() {
		
		// Any exception, such as from a cursor with no row, is swallowed and leaves the tabs as
		// they were.
		try{
		Cursor c = dbr.rawQuery("select * from t_parametri", null);
			String um_glicemia = "";
			String um_carboidrati="";
	        c.moveToNext();
        
	    	um_glicemia = c.getString(c.getColumnIndex("um_glicemia"));
	    	um_carboidrati = 	c.getString(c.getColumnIndex("um_carboidrati"));

        c.close();
        // All five values must be non-empty; a null unit column counts as missing.
        if (um_glicemia!=null && um_glicemia.length()>0)  
        		if (um_carboidrati!=null && um_carboidrati.length()>0){
        			if (nome.getText().toString().length()>0 && 
        				cognome.getText().toString().length()>0 &&     
        				txtDataNascita.getText().toString().length()>0){
			
        			((TabActivity)getParent()).getTabHost().getTabWidget().getChildTabViewAt(0).setEnabled(true);
        			((TabActivity)getParent()).getTabHost().getTabWidget().getChildTabViewAt(1).setEnabled(true);
        			((TabActivity)getParent()).getTabHost().getTabWidget().getChildTabViewAt(2).setEnabled(true);
        			}
        			
        			
        		}
		}
		catch (Exception e){
			
		}
	}

	/**
	 * Checks the same five values as _checkUM but writes nothing, since each control has already
	 * been saved by its own listener; it only reports the outcome in a dialog.
	 */
	public void salva(View v){
		
		// Reads the first row through dbr, which onResume has set.
		Cursor c = dbr.rawQuery("select * from t_parametri", null);
		String um_glicemia = "";
		String um_carboidrati="";
		c.moveToNext();
    
    	um_glicemia = c.getString(c.getColumnIndex("um_glicemia"));
    	um_carboidrati = 	c.getString(c.getColumnIndex("um_carboidrati"));
    	
	    c.close();
	    // Any missing unit, name, surname or birth date gives the required-field message, whose OK
	    // does nothing more.
	    if (um_glicemia==null || um_glicemia.length()==0 ||
	    	um_carboidrati==null || um_carboidrati.length()==0 ||
	    	nome.getText().toString().length()==0 ||
      		cognome.getText().toString().length()==0 ||
      		txtDataNascita.getText().toString().length()==0){
	    	
	    	// Called on the UI thread, runOnUiThread runs the block at once.
	    	runOnUiThread(new Runnable() {
				  public void run() {
				      
		    		AlertDialog alertDialog = new AlertDialog.Builder(ParamsActivity.this).create();
		    		
			        // Setting Dialog Title
			        alertDialog.setTitle("");

			        // Setting Dialog Message
			        alertDialog.setMessage(getString(R.string.required_field));

			        // Setting OK Button
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	
			                }
			        });

			        // Showing Alert Message
			        alertDialog.setIcon(R.drawable.shealthicon);
			        alertDialog.show(); 
			        
		          		
				  }
		    	});
		}
	    else runOnUiThread(new Runnable() {
			  public void run() {
			      
		    		AlertDialog alertDialog = new AlertDialog.Builder(ParamsActivity.this).create();
		    		
			        // Setting Dialog Title
			        alertDialog.setTitle("");

			        // Setting Dialog Message
			        alertDialog.setMessage(getString(R.string.saved));

			        // Setting OK Button
			        alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int which) {
			                	// OK on the saved message stops the field check and moves the
			                	// parent to tab 2.
			                	handler.removeCallbacks(runnableCheckfield);
			                	((TabActivity)getParent()).getTabHost().setCurrentTab(2);
			                }
			        });

			        // Showing Alert Message
			        alertDialog.setIcon(R.drawable.shealthicon);
			        alertDialog.show(); 

				  }
			});

	}
	
	/**
	 * Runs before onResume when returning from MeterChooseActivity, so onResume then reads the new
	 * meter and sets spinnerMeter to it.
	 */
	@Override
	protected void onActivityResult(int requestCode,	int resultCode,	Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the meter chooser's request code is handled; results for other request codes are
		// ignored.
		if (requestCode==RESULT_ACTIVITY_CHOOSE_METER)
			try {
				Log.d("METER",data.getIntExtra("metersel", 0)+"");
				ContentValues ins_values1 = new ContentValues();    	
				ins_values1.put("meter", data.getIntExtra("metersel", 0)+"");
				dbw.update("t_parametri", ins_values1, null, null);
				
				// Here only 8 and 9 take the txtmeteraero branch; 11 and 13 fall to the else
				// branch.
				if (data.getIntExtra("metersel", 0)==8||data.getIntExtra("metersel", 0)==9){
					    dbr = dh.getReadableDatabase();
					    Cursor c = dbr.rawQuery("select * from t_parametri", null);
					    c.moveToNext();
					    String daer = c.getString(c.getColumnIndex("areo_nfc_bt"));
					    if (daer==null) daer="1";
					    c.close();

					    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.VISIBLE);
					    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.VISIBLE);
					    
					    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
					    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);
					    if (daer.equals("1")){
					    	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
					    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
					    }
					    else{
					    	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
					    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
					    }

				    }
				else {
					
					    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
					    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
					    
					    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.VISIBLE);
					    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.VISIBLE);
				    	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
						((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
				    
					    // 10 again hides both type spinners.
					    if (data.getIntExtra("metersel", 0)==10){
						    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
						    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
						    
						    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
						    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);
					    }
				    }
			} catch (Exception e) {
			}
	}



	
	/**
	 * Saves the ten period names from their label fields to the preferences and stops the
	 * repeating check; onResume restores both.
	 */
	@Override  
	protected void onPause() {  

		Log.d("PAUSE", "PAUSE");
		EditText lbDigiuno	=(EditText) this.findViewById(R.id.lbDigiuno);
		EditText lbMattino	=(EditText) this.findViewById(R.id.lbMattino);
		EditText lbPrimo	=(EditText) this.findViewById(R.id.lbPrimo);
		EditText lbTardo	=(EditText) this.findViewById(R.id.lbTardo);
		EditText lbSera		=(EditText) this.findViewById(R.id.lbSera);
		EditText lbNotte	=(EditText) this.findViewById(R.id.lbNotte);
		
		EditText lbCustom1	=(EditText) this.findViewById(R.id.lbcustom1);
		EditText lbCustom2	=(EditText) this.findViewById(R.id.lbcustom2);
		EditText lbCustom3	=(EditText) this.findViewById(R.id.lbcustom3);
		EditText lbCustom4	=(EditText) this.findViewById(R.id.lbcustom4);
		
		editor.putString("digiuno", lbDigiuno.getText().toString());
		editor.putString("mattino",lbMattino.getText().toString());
		editor.putString("primo_pomeriggio",lbPrimo.getText().toString());
		editor.putString("tardo_pomeriggio",lbTardo.getText().toString());
		editor.putString("sera",lbSera.getText().toString());
		editor.putString("notte",lbNotte.getText().toString());
		
		editor.putString("periodocustoms1", lbCustom1.getText().toString());
		editor.putString("periodocustoms2", lbCustom2.getText().toString());
		editor.putString("periodocustoms3", lbCustom3.getText().toString());
		editor.putString("periodocustoms4", lbCustom4.getText().toString());
		
		// commit writes synchronously, so the names are stored before the pause completes.
		editor.commit();
		handler.removeCallbacks(runnableCheckfield);
		
	   super.onPause();  
	}
	 
	@Override  
	protected void onRestart() {  
	   super.onRestart();  

	}  

	@Override  
	protected void onStart() {  
	   super.onStart();  
	}  
	
	/**
	 * Loads the stored row into every control. Since setSelection and setChecked fire the
	 * listeners set in onCreate, most loaded values are written back unchanged and the period end
	 * labels are redrawn.
	 */
	@Override  
	protected void onResume() {  
      super.onResume(); 
      
      // Refreshes dbr, which _checkUM, salva, ChooseMeter and the date listener all read through.
      dbr = dh.getReadableDatabase();
      
      Cursor c = dbr.rawQuery("select * from t_parametri", null);
      // When the first query finds no row, the cursor is closed and the same query runs once more
      // before any column is read.
      if (!c.moveToFirst())
      {
    	  if (c != null && !c.isClosed()) {
    		  c.close();
    	  }
   	 c = dbr.rawQuery("select * from t_parametri", null);
    	c.moveToFirst();
      }
      String daer;
      // A missing meter is taken as "0", which leads to the txtmeterNonaero branch below.
      if (c.getString(c.getColumnIndex("meter"))==null) daer="0";
      else daer = c.getString(c.getColumnIndex("meter"));
      EditText lbDigiuno	=(EditText) this.findViewById(R.id.lbDigiuno);
      
      EditText lbMattino	=(EditText) this.findViewById(R.id.lbMattino);
      EditText lbPrimo	    =(EditText) this.findViewById(R.id.lbPrimo);
      EditText lbTardo		=(EditText) this.findViewById(R.id.lbTardo);
      EditText lbSera		=(EditText) this.findViewById(R.id.lbSera);
      EditText lbNotte		=(EditText) this.findViewById(R.id.lbNotte);
      
      EditText lbCustom1	=(EditText) this.findViewById(R.id.lbcustom1);
      EditText lbCustom2	=(EditText) this.findViewById(R.id.lbcustom2);
      EditText lbCustom3	=(EditText) this.findViewById(R.id.lbcustom3);
      EditText lbCustom4	=(EditText) this.findViewById(R.id.lbcustom4);
      
      // Names come from the preferences written in onPause, falling back to the string resources
      // on first use.
      lbDigiuno.setText(preferences.getString("digiuno",this.getString(R.string.digiuno)));
      lbMattino.setText(preferences.getString("mattino",this.getString(R.string.mattino)));
      lbPrimo.setText(preferences.getString("primo_pomeriggio",this.getString(R.string.primo_pomeriggio)));
      lbTardo.setText(preferences.getString("tardo_pomeriggio",this.getString(R.string.tardo_pomeriggio)));
      lbSera.setText(preferences.getString("sera",this.getString(R.string.sera)));      
      lbNotte.setText(preferences.getString("notte",this.getString(R.string.notte)));
      
      lbCustom1.setText(preferences.getString("periodocustoms1",this.getString(R.string.custom7)));
      lbCustom2.setText(preferences.getString("periodocustoms2",this.getString(R.string.custom8)));
      lbCustom3.setText(preferences.getString("periodocustoms3",this.getString(R.string.custom9)));
      lbCustom4.setText(preferences.getString("periodocustoms4",this.getString(R.string.custom10)));
      
      // Same grouping as the meter spinner listener: 8, 9, 11 and 13 show txtmeteraero, every
      // other value shows txtmeterNonaero, and 10 hides both.
      if (!daer.equals("8") && !daer.equals("9") && !daer.equals("11") && !daer.equals("13")){  
    			    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
    			    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
    			    
    			    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.VISIBLE);
    			    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.VISIBLE);
    			    
    		     	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
			    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);

    	     if (daer.equals("10")){
      			    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.GONE);
      			    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.GONE);
      			    
      			    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
      			    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);
      		}
      }

    else
    		{
    				    ((TextView) findViewById(R.id.lbMeteraero)).setVisibility(View.VISIBLE);
    				    ((Spinner) findViewById(R.id.txtmeteraero)).setVisibility(View.VISIBLE);
    				
    				    ((TextView) findViewById(R.id.lbMeterNonaero)).setVisibility(View.GONE);
    				    ((Spinner) findViewById(R.id.txtmeterNonaero)).setVisibility(View.GONE);

    	     		   	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
    			    	((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
    			    	  	// A missing areo_nfc_bt is taken as "1"; the barcode widgets end
    			    	  	// invisible on both paths.
    			    	  	String daer1 = c.getString(c.getColumnIndex("areo_nfc_bt"));
    			    	  	if (daer1==null) daer1="1";
    			    		if (daer1.equals("1") ){
     		  				  	((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
         			    		((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
    			    	  		
    			    		}
    			    		else{
    	      			((TextView) findViewById(R.id.lblbarcod_aero)).setVisibility(View.INVISIBLE);
            			((EditText) findViewById(R.id.editbarcode)).setVisibility(View.INVISIBLE);
    			    		}
    			    	
    		}
      
    	 
      // setText treats a null column as empty text.
      nome.setText(c.getString(c.getColumnIndex("nome")));
      webserver.setText(c.getString(c.getColumnIndex("web_server")));
      barcodeaero.setText(c.getString(c.getColumnIndex("barcode_areo")));
      PID.setText(c.getString(c.getColumnIndex("PID")));
      cognome.setText(c.getString(c.getColumnIndex("cognome")));
	  
      txtDataNascita.setText(c.getString(c.getColumnIndex("data_nascita")));
	  
	  String s = (c.getString(c.getColumnIndex("sesso")));

	  // A null or "M" value checks the male button; any other value checks the female one.
	  if (s==null || c.getString(c.getColumnIndex("sesso")).equals("M")) sessoMaschio.setChecked(true);
	  else sessoFemmina.setChecked(true);
	   
      mailMedico.setText(c.getString(c.getColumnIndex("mail_medico")));
      livello_basso.setText(c.getString(c.getColumnIndex("livello_basso")));
      livello_alto.setText(c.getString(c.getColumnIndex("livello_alto")));
      
      um_glicemia = c.getString(c.getColumnIndex("um_glicemia"));
      chetoni=c.getString(c.getColumnIndex("chetoni"));
      shealthdb=c.getString(c.getColumnIndex("shealth"));
      
      autoweb=c.getString(c.getColumnIndex("web_server_auto"));
      showDel=c.getString(c.getColumnIndex("show_delete"));
      insulina=c.getString(c.getColumnIndex("insulina"));
      
      // A stored position reselects and locks the unit spinner, so "2" selects position 2; a
      // non-numeric value would make parseInt throw.
      if (um_glicemia!=null && um_glicemia.length()>0){
    		    spinnerGlicemia.setSelection(Integer.parseInt(um_glicemia));
    		    spinnerGlicemia.setEnabled(false);
      }
	  um_carboidrati =c.getString(c.getColumnIndex("um_carboidrati"));
	  if (um_carboidrati!=null && um_carboidrati.length()>0){
		    spinnerCarboidrati.setSelection(Integer.parseInt(um_carboidrati));
		    spinnerCarboidrati.setEnabled(false);
	  }

      // Period starts are the "HH:00" strings written by MyHourAdapter.
      digiuno=c.getString(c.getColumnIndex("digiuno"));
      mattino=c.getString(c.getColumnIndex("mattino"));
      primo_pomeriggio=c.getString(c.getColumnIndex("primo_pomeriggio"));
      tardo_pomeriggio=c.getString(c.getColumnIndex("tardo_pomeriggio"));
      sera=c.getString(c.getColumnIndex("sera"));
      notte=c.getString(c.getColumnIndex("notte"));
      
      custom1=c.getString(c.getColumnIndex("periodocustoms1"));
      custom2=c.getString(c.getColumnIndex("periodocustoms2"));
      custom3=c.getString(c.getColumnIndex("periodocustoms3"));
      custom4=c.getString(c.getColumnIndex("periodocustoms4"));
      
      if (digiuno!=null && digiuno.length()>0){
	    // The hour before the colon minus one gives the position, so "07:00" gives 7 and position
	    // 6. digiuno is also shown as the end of the last active period, which MAXPERI picks.
	    spinnerDigiuno.setSelection(Integer.parseInt(digiuno.substring(0, digiuno.indexOf(":")))-1);
	    if (preferences.getInt("MAXPERI", 6)==6){
			   TextView tv = (TextView) findViewById(R.id.txtNotte2);
			   tv.setText(digiuno);
		   }
	   else if (preferences.getInt("MAXPERI", 6)==7){
			   TextView tv = (TextView) findViewById(R.id.txtcustom1_2);
			   tv.setText(digiuno);
		   }
	   else if (preferences.getInt("MAXPERI", 6)==8){
		   TextView tv = (TextView) findViewById(R.id.txtcustom2_2);
		   tv.setText(digiuno);
	   }
	   else if (preferences.getInt("MAXPERI", 6)==9){
		   TextView tv = (TextView) findViewById(R.id.txtcustom3_2);
		   tv.setText(digiuno);
	   }
	   else if (preferences.getInt("MAXPERI", 6)==10){
		   TextView tv = (TextView) findViewById(R.id.txtcustom4_2);
		   tv.setText(digiuno);
	   }
	    
      }
      
      if (mattino!=null && mattino.length()>0){
	    spinnerMattino.setSelection(Integer.parseInt(mattino.substring(0, mattino.indexOf(":")))-1);
	    // Each fixed period's start is shown as the end of the period before it, so mattino fills
	    // txtDigiuno2.
	    TextView tv = (TextView) findViewById(R.id.txtDigiuno2);
	    tv.setText(mattino);

	    		
      }

      if (primo_pomeriggio!=null && primo_pomeriggio.length()>0){
	    spinnerPrimo.setSelection(Integer.parseInt(primo_pomeriggio.substring(0, primo_pomeriggio.indexOf(":")))-1);
	    TextView tv = (TextView) findViewById(R.id.txtMattino2);
	    tv.setText(primo_pomeriggio);

	    		
      }

      if (tardo_pomeriggio!=null && tardo_pomeriggio.length()>0){
	    spinnerTardo.setSelection(Integer.parseInt(tardo_pomeriggio.substring(0, tardo_pomeriggio.indexOf(":")))-1);
	    TextView tv = (TextView) findViewById(R.id.txtPrimo2);
	    tv.setText(tardo_pomeriggio);

	    		
      }

      if (sera!=null && sera.length()>0){
	    spinnerSera.setSelection(Integer.parseInt(sera.substring(0, sera.indexOf(":")))-1);
	    TextView tv = (TextView) findViewById(R.id.txtTardo2);
	    tv.setText(sera);

	    		
      }
      if (notte!=null && notte.length()>0){
	    spinnerNotte.setSelection(Integer.parseInt(notte.substring(0, notte.indexOf(":")))-1);
	    TextView tv = (TextView) findViewById(R.id.txtSera2);
	    tv.setText(notte);

	    		
      }
      
      // A custom period's start fills the previous period's end label only when MAXPERI makes it
      // the period right after it; with MAXPERI 7, custom1 fills txtNotte2.
      if (custom1!=null && custom1.length()>0) {
    	  
    	  spinnerCustom1.setSelection(Integer.parseInt(custom1.substring(0, custom1.indexOf(":")))-1);
    	  if (preferences.getInt("MAXPERI", 6)==7){
    		  
  			   TextView tv = (TextView) findViewById(R.id.txtNotte2);
  			   tv.setText(custom1);
    	  } 
      }
      
      if (custom2!=null && custom2.length()>0) {
    	  
    	  spinnerCustom2.setSelection(Integer.parseInt(custom2.substring(0, custom2.indexOf(":")))-1);
    	  if (preferences.getInt("MAXPERI", 6)==8){
    		  
    			   TextView tv = (TextView) findViewById(R.id.txtcustom1_2);
    			   tv.setText(custom2);
    	  } 
      }
      
      if (custom3!=null && custom3.length()>0) {
    	  
    	  spinnerCustom3.setSelection(Integer.parseInt(custom3.substring(0, custom3.indexOf(":")))-1);
    	  // custom3 tests MAXPERI of 9 or more here, while the other custom periods test one exact
    	  // count.
    	  if (preferences.getInt("MAXPERI", 6)>=9){
    		  
    			   TextView tv = (TextView) findViewById(R.id.txtcustom2_2);
    			   tv.setText(custom3);
    	  } 
      }
      
      if (custom4!=null && custom4.length()>0) {
    	  
    	  spinnerCustom4.setSelection(Integer.parseInt(custom4.substring(0, custom4.indexOf(":")))-1);
    	  if (preferences.getInt("MAXPERI", 6)==10){
    		  
    			   TextView tv = (TextView) findViewById(R.id.txtcustom3_2);
    			   tv.setText(custom4);
    	  } 
      }
      
      meter = c.getString(c.getColumnIndex("meter"));
      
      
      // A null meter hides the spinner and shows the nometersel button; any stored value, even an
      // empty one, shows the spinner, which is positioned only when the value is non-empty.
      if (meter!=null)
    		  {
    		  nometersel.setVisibility(View.GONE);
    		  spinnerMeter.setVisibility(View.VISIBLE);
    		  if (meter.length()>0)
      		   spinnerMeter.setSelection(Integer.parseInt(meter));
    		  } 
      else {
    		  nometersel.setVisibility(View.VISIBLE);
    		  spinnerMeter.setVisibility(View.GONE);
    	  }
      
       areo_type = c.getString(c.getColumnIndex("areo_nfc_bt"));
      // Type positions are restored only when a non-empty value is stored.
      if (areo_type!=null)
    		  {
    		  if (areo_type.length()>0)
      		   spinneraerotype.setSelection(Integer.parseInt(areo_type));
    		  } 
      
      no_aero_type = c.getString(c.getColumnIndex("noareo_bt_btle"));
      if (no_aero_type!=null)
    		  {
    		  if (no_aero_type.length()>0)
      			spinnerNonaero.setSelection(Integer.parseInt(no_aero_type));
    		  } 
      
      // "S" checks the toggle and any other non-empty value unchecks it; null or empty leaves it
      // as it was. setChecked does not fire the click listener, so the tab at index 1 is not shown
      // or hidden from here.
      if (chetoni!=null && chetoni.length()>0) {
    	  
    	  btnChetoni.setChecked(chetoni.equals("S")?true:false);
    	  
    	  
      }
      
      // Null or empty turns btnautoweb off, unlike btnChetoni and btnInsulina, which keep their
      // state in that case.
      if (autoweb!=null && autoweb.length()>0) {
    	  
    	  btnautoweb.setChecked(autoweb.equals("S")?true:false);
    	  
    	  
      }
      else btnautoweb.setChecked(false);
      
      if (showDel!=null && showDel.length()>0) {
          	  btnshowdel.setChecked(showDel.equals("S")?true:false);
        	  
        	  
      }
      else btnshowdel.setChecked(false);
      

      if (insulina!=null && insulina.length()>0) {
    	  
    	  btnInsulina.setChecked(insulina.equals("S")?true:false);
    	  
    	  
      }
		
	  // The list button is enabled when insulina is null or "S" and disabled when it is empty or
	  // any other value.
	  btnListaInsuline.setEnabled((insulina==null || (insulina.length()>0 && insulina.equals("S")))?true:false);
	  
      c.close();
      // Started only after all controls are filled, so its first run sees the loaded values.
      handler.post(runnableCheckfield);
	} 
	
	
	/**
	 * Stores the picked birth date and then shows it as read back from the row.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
	        new DatePickerDialog.OnDateSetListener() {

	    public void onDateSet(DatePicker view, int year, 
	                          int monthOfYear, int dayOfMonth) {
	       
	        ContentValues ins_values = new ContentValues();
	        
	    	// Stored as day-month-year with no zero padding; monthOfYear counts from 0, hence the
	    	// +1. For 5 March 1980 the picker passes 5, 2 and 1980, giving "5-3-1980".
	    	ins_values.put("data_nascita", new StringBuilder()
            .append(dayOfMonth).append("-")
            .append(monthOfYear + 1).append("-")
            .append(year).toString());   
	    	
	    	dbw.update("t_parametri", ins_values, null, null);
	    	
	    	
	    	// Reads the first row back through dbr, so the field shows what the row now holds.
	    	Cursor c = dbr.rawQuery("select * from t_parametri", null);
		     
	    	c.moveToNext();
	    
	    	txtDataNascita.setText(c.getString(c.getColumnIndex("data_nascita")));
	    	
	    	c.close();
	 			    									    	
	    }               
	        
	};


	/**
	 * Builds the birth-date picker the first time showDialog asks for DATE_DIALOG_ID; any other id
	 * gets null.
	 */
	protected Dialog onCreateDialog(int id) {
			switch (id) {
	        case DATE_DIALOG_ID:
	        	 // set date picker as current date
	            final Calendar c = Calendar.getInstance();
	            int mYear = c.get(Calendar.YEAR);
	            int mMonth = c.get(Calendar.MONTH);
	            int mDay = c.get(Calendar.DAY_OF_MONTH);
	            
	            // The picker starts at today's date, taken from the device calendar.
	            return new DatePickerDialog(this,
	        	            mDateSetListener,
	                    	mYear, mMonth, mDay);
	        	}
			return null;
	    }

	    /**
	     * Runs before each showing and resets the picker to today, so it never opens on the stored
	     * birth date.
	     */
	    protected void onPrepareDialog(int id, Dialog dialog) {
	    	switch (id) {
	        case DATE_DIALOG_ID:
	        	Calendar c = Calendar.getInstance();
	        	 int mYear = c.get(Calendar.YEAR);
	            int mMonth = c.get(Calendar.MONTH);
	            int mDay = c.get(Calendar.DAY_OF_MONTH);

	    		((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	        
		    		break;
	    	}
	    }

	

		
	/**
	 * Saves one EditText under the t_parametri column held in fieldName when that field loses
	 * focus.
	 */
	class MyFocusListener implements View.OnFocusChangeListener{

		String fieldName;
		
		public MyFocusListener (String s){
			fieldName=s;
		
		}
		
		@Override
		public void onFocusChange(View v, boolean hasFocus) {

			// Gaining focus records this field in lastFocus; losing it writes only while lastFocus
			// still names this field.
			if (hasFocus){
				lastFocus=fieldName;
			}
			else 
				if (lastFocus.equals(fieldName)){
					ContentValues ins_values = new ContentValues();        	
			    	// The text is stored exactly as typed, so an empty field stores an empty
			    	// string; then _checkUM rechecks the tab lock.
			    	ins_values.put(fieldName, ((EditText)v).getText().toString());    	
			    	dbw.update("t_parametri", ins_values, null, null);
			    	_checkUM();
				}
			
		}
 	  
	}
	
	
	/**
	 * Opens MeterChooseActivity for a result, passing the stored meter as a String extra
	 * "metersel"; the choice comes back to onActivityResult as an int extra of the same name.
	 */
	public void ChooseMeter(View v) {
		
		Intent intent = new Intent(ParamsActivity.this, MeterChooseActivity.class);
		// Takes the first row of t_parametri and assumes one exists.
		Cursor c = dbr.rawQuery("select * from t_parametri", null);
		c.moveToNext();
		String meter = c.getString(c.getColumnIndex("meter"));		
	    intent.putExtra("metersel",c.getString(c.getColumnIndex("meter")));

		c.close();
    	startActivityForResult(intent,RESULT_ACTIVITY_CHOOSE_METER);

	}

	/**
	 * Listener for the hour spinners. It stores the chosen hour under columnName and shows it as
	 * the end of the preceding period.
	 */
	class MyHourAdapter implements AdapterView.OnItemSelectedListener{

		
		String columnName;
		
		  public MyHourAdapter(String col) {
			columnName=col;	
		}

		@Override
	      public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
			
			// The item text, for example "07:00", is stored instead of the position.
			String text = parent.getItemAtPosition(pos).toString();
		  
			ContentValues ins_values = new ContentValues();        	
			ins_values.put(columnName, text);    	
		  	dbw.update("t_parametri", ins_values, null, null);
		  	
		  	
		  	// digiuno is the first period, so its start ends the last active one: txtNotte2 at
		  	// MAXPERI 6, txtcustom1_2 at 7 and so on up to txtcustom4_2 at 10.
		  	if (columnName.equals("digiuno")){
		  		
			    if (preferences.getInt("MAXPERI", 6)==6){
					   TextView tv = (TextView) findViewById(R.id.txtNotte2);
					   tv.setText(text);
				   }
			   else if (preferences.getInt("MAXPERI", 6)==7){
					   TextView tv = (TextView) findViewById(R.id.txtcustom1_2);
					   tv.setText(text);
				   }
			   else if (preferences.getInt("MAXPERI", 6)==8){
				   TextView tv = (TextView) findViewById(R.id.txtcustom2_2);
				   tv.setText(text);
			   }
			   else if (preferences.getInt("MAXPERI", 6)==9){
				   TextView tv = (TextView) findViewById(R.id.txtcustom3_2);
				   tv.setText(text);
			   }
			   else if (preferences.getInt("MAXPERI", 6)==10){
				   TextView tv = (TextView) findViewById(R.id.txtcustom4_2);
				   tv.setText(text);
			   }
		  		
		  	}
		    else if (columnName.equals("mattino")){
			    // mattino starts where digiuno ends, so it fills digiuno's end label.
			    TextView tv = (TextView) findViewById(R.id.txtDigiuno2);
			    tv.setText(text);
			
			    		
		    }
	
		    else if (columnName.equals("primo_pomeriggio")){
			    TextView tv = (TextView) findViewById(R.id.txtMattino2);
			    tv.setText(text);
			
			    		
		    }
		    
		    else if (columnName.equals("tardo_pomeriggio")){
			    TextView tv = (TextView) findViewById(R.id.txtPrimo2);
			    tv.setText(text);
			
			    		
		    }
		    
		    else if (columnName.equals("sera")){
			    TextView tv = (TextView) findViewById(R.id.txtTardo2);
			    tv.setText(text);
			
			    		
		    }
	
		    else if (columnName.equals("notte")){
			    TextView tv = (TextView) findViewById(R.id.txtSera2);
			    tv.setText(text);
			
			    		
		    }
		    
		    
		    else if (columnName.equals("periodocustoms4")){
				   // Custom periods fill the previous end label whatever MAXPERI is, while
				   // onResume checks the count first.
				   TextView tv = (TextView) findViewById(R.id.txtcustom3_2);
				   tv.setText(text);
			   }
		    
		    else if (columnName.equals("periodocustoms3")){
				   TextView tv = (TextView) findViewById(R.id.txtcustom2_2);
				   tv.setText(text);
			   }
		    
		    else if (columnName.equals("periodocustoms2")){
				   TextView tv = (TextView) findViewById(R.id.txtcustom1_2);
				   tv.setText(text);
			   }
		    
		    else if (columnName.equals("periodocustoms1")){
				   // periodocustoms1 follows notte, so its start fills txtNotte2.
				   TextView tv = (TextView) findViewById(R.id.txtNotte2);
				   tv.setText(text);
			   }
			   
	      }

	      @Override
	      public void onNothingSelected(AdapterView<?> parent) {
	      }
	      
	   }
	
}
