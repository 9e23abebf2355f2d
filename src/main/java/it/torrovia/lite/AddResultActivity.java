/*
 * Lets the user enter a new reading (analisi "Glu") or view and change an existing one, using the
 * unit and day-period settings from the single t_parametri row and the reading row fetched through
 * TorroviaProvider. onCreate picks insert or edit mode from the "Edit" extra and fills the form.
 * In edit mode it also finds the neighbouring rows, so that a horizontal swipe in onTouchEvent
 * reopens this activity on one of them. The picker dialogs change mYear..mMinute and updateDisplay
 * pushes them into the fields; the resulting time change fires _checkPeriod, which relabels the
 * period. _conferma writes the form back, and for new readings also writes to S Health and can
 * queue a web send; _delete marks the row cancelled, and both then finish.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import it.torrovia.SenderToWebService;
import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;
import it.torrovia.utility.SHealthManager;
import it.torrovia.utility.Utility;

import java.io.StringWriter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

public class AddResultActivity extends Activity {
	
	/**
	 * Picker state, with the month zero-based as Calendar uses it; updateDisplay turns these into
	 * the date and time text, and onCreateDialog/onPrepareDialog seed the pickers from them.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;
	
	/**
	 * These are looked up by the same ids as btnData and btnOra, so each pair names one view.
	 */
	private EditText mDateDisplay;
	private EditText mTimeDisplay;
	
	EditText btnData;
	EditText btnOra;

	RadioButton rbAtt;
	RadioButton rbPre;
	RadioButton rbPost;
	RadioButton rbMark;
	RadioButton rbMoon;
	EditText btnEvento;
	RadioGroup rAttivita;
	ImageView btnDelete;
	ImageView btnOk;

	EditText txtPeriodo;
	EditText txtPeriodoOre;
	EditText txtRisultato;
	EditText txtCommento;
	
	EditText txtCarboidrati;
	EditText btnInsulina;
	EditText txtInsulina;

	/**
	 * x1 is taken at ACTION_DOWN and x2 at ACTION_UP; their difference decides whether a touch was
	 * a swipe and in which direction.
	 */
	private float x1;
	private float x2;
	/**
	 * Minimum horizontal travel, in the pixel units MotionEvent.getX reports, for a touch to count
	 * as a swipe; a travel of 150 or less does nothing.
	 */
	static final int MIN_DISTANCE = 150;

	/**
	 * Copied from the t_parametri row in onCreate. umGlicemia "1" or "2" selects the number format
	 * and the unit label; the period strings are boundaries whose first two characters
	 * _checkPeriod shows as hours.
	 */
	String umGlicemia;
	String umCarboidrati;
	String insulina;
	String digiuno;
	String mattino;
	String primo_p;
	String tardo_p;
	String sera;
	String notte;
	String custom1;
	String custom2;
	String custom3;
	String custom4;

	/**
	 * When "S", this enables the future-date check on insert, marks rows with fl_invio "W", starts
	 * the sender service and locks "M" rows in edit mode.
	 */
	String autoweb;
	
	/**
	 * data and ora of the edited row. datalong feeds the period lookup in _checkPeriod and stays 0
	 * when inserting.
	 */
	long datalong;
	long oralong;
	String origine;
	/** The result as shown and as stored, for an existing reading. */
	String risultato_mostrato, risultato_db;
	
	/**
	 * Row ids of the newer (previd) and older (nexid) neighbours in the newest-first list; -1
	 * means there is none, and a swipe that way is ignored.
	 */
	private int nexid = -1;
	private int previd = -1;
	
	
	RadioButton rbPre2;
	RadioButton rbPost2;
	RadioButton rbMark2;
	RadioButton rbAtt2;
	RadioButton rbcheck;
	public SpotsDialog waitSpinner;
	/**
	 * Connected in onCreate and used only by _conferma, when inserting a reading that has a
	 * result.
	 */
	SHealthManager Smana;
	
	/**
	 * Ids passed to showDialog and routed through onCreateDialog and onPrepareDialog.
	 */
	static final int DATE_DIALOG_ID = 1;
    static final int TIME_DIALOG_ID = 2;
	
    
	SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss");
	/**
	 * sdf_full has no separator between date and time because onCreate parses the two display
	 * strings joined directly; sdf_h ("HH:mm") both shows the time and turns it into the stored
	 * ora value.
	 */
	SimpleDateFormat sdf_parse22 = new SimpleDateFormat("MM/dd/yyyyHH:mm:ss");
	SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");

	SimpleDateFormat sdf_db = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss.SSS");
	SimpleDateFormat sdf_Shealth = new SimpleDateFormat("dd-MM-yyyy HH:mm");
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");
	SimpleDateFormat sdf_full = new SimpleDateFormat("dd-MM-yyyyHH:mm");


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Screens larger than normal get a dialog theme; it is set before setContentView so that
		// the layout inflates under it.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL)
		{
			super.setTheme(android.R.style.Theme_Dialog);
		}
		Smana = new SHealthManager(getApplicationContext());	
		Smana.connettiToShealth(getApplicationContext());
		// Must be assigned before updateDisplay runs further down, because the time-change watcher
		// calls _checkPeriod, which reads these preferences.
		preferences = this.getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		setContentView(R.layout.addresult);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		Intent intent= getIntent();
		
		Bundle extras = intent.getExtras();
		// The extra carries the row id as text; when it is absent or empty, STATO stays INSERT.
		if(extras != null) _id= extras.getString("Edit");
		
		DatabaseHelper mDbHelper = new DatabaseHelper(this);
		SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
	
		Cursor c = mDb.rawQuery("select * from t_parametri", null );
		// All setup depends on this row. With no row the activity finishes and the unit and period
		// fields stay null, which onResume and _checkPeriod guard against.
		if(c.moveToFirst()) {
			umGlicemia=c.getString(c.getColumnIndex("um_glicemia"));
			umCarboidrati=c.getString(c.getColumnIndex("um_carboidrati"));
			insulina=c.getString(c.getColumnIndex("insulina"));
			digiuno=c.getString(c.getColumnIndex("digiuno"));			
			mattino=c.getString(c.getColumnIndex("mattino"));
			autoweb=c.getString(c.getColumnIndex("web_server_auto"));
			primo_p=c.getString(c.getColumnIndex("primo_pomeriggio"));
			tardo_p=c.getString(c.getColumnIndex("tardo_pomeriggio"));
			sera=c.getString(c.getColumnIndex("sera"));
			notte=c.getString(c.getColumnIndex("notte"));
			custom1=c.getString(c.getColumnIndex("periodocustoms1"));
			custom2=c.getString(c.getColumnIndex("periodocustoms2"));
			custom3=c.getString(c.getColumnIndex("periodocustoms3"));
			custom4=c.getString(c.getColumnIndex("periodocustoms4"));

			c.close();	


			// "1" shows whole numbers and "2" one decimal, so 112.6 is shown as "113" under "1"
			// and 6.27 as "6.3" under "2". For any other value df keeps its "0" initialiser. The
			// forced '.' separator gives "6.3" rather than "6,3" in every locale.
			if(umGlicemia.equals("1"))
				df=new DecimalFormat("0");
			else if (umGlicemia.equals("2"))
				df=new DecimalFormat("0.0");
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);
		

			
			mDateDisplay = (EditText) findViewById(R.id.btnData);
			mTimeDisplay = (EditText) findViewById(R.id.btnOra);
					
			txtPeriodo=(EditText) findViewById(R.id.txtPeriodo);
			txtPeriodoOre=(EditText) findViewById(R.id.txtPeriodoOre);
			txtRisultato=(EditText) findViewById(R.id.txtRisultato);
			
			txtCommento=(EditText) findViewById(R.id.txtCommento);
			txtCarboidrati=(EditText) findViewById(R.id.txtCarboidrati);
			txtInsulina=(EditText) findViewById(R.id.txtInsulina);
			
			btnData=(EditText) findViewById(R.id.btnData);
			btnOra=(EditText) findViewById(R.id.btnOra);
			
			rAttivita=(RadioGroup) findViewById(R.id.rAttivita);
			rbAtt=(RadioButton)findViewById(R.id.rbAtt);
			
			
			LinearLayout layoudet=(LinearLayout)findViewById(R.id.layoudet);
			LinearLayout layoutatt2=(LinearLayout)findViewById(R.id.layouatt2);

			
			rbPre=(RadioButton)findViewById(R.id.rbPre);
			rbPost=(RadioButton)findViewById(R.id.rbPost);
			rbMark=(RadioButton)findViewById(R.id.rbMark);
			rbMoon=(RadioButton)findViewById(R.id.rbMoon);
			
			rbAtt2=(RadioButton)findViewById(R.id.rbAtt2);
			rbPre2=(RadioButton)findViewById(R.id.rbPre2);
			rbPost2=(RadioButton)findViewById(R.id.rbPost2);
			rbMark2=(RadioButton)findViewById(R.id.rbMark2);
			
			
			btnEvento=(EditText)findViewById(R.id.btnEvento);
			

			btnInsulina=(EditText) findViewById(R.id.btnInsulina);
				
			String mYear_v = "";
	
			
			String mHour_v = "";
			if(_id!=null && _id.length()>0) {
				
				// Edit mode: the form is filled from the stored row, and later code skips
				// rewriting locked columns.
				STATO=EDIT;
				String[] projection= {
						"data",
						"ora",
						"periodo",
						"attivita",
						"aeroC",
						"aeroF",
						"aeroFB",
						"aeroEX",
						"evento",
						"commento",
						"risultato",
						"carboidrati",
						"insulina",
						"dose",
						"origine"
					
				};
				// Fetches just the row whose id is appended to the provider URI.
				Cursor cursor = getContentResolver().query(Uri.withAppendedPath(TorroviaProvider.CONTENT_URI, String.valueOf(_id)), projection, null, null, null);
				if(cursor.moveToFirst())
				{
							// find the previous and next readings for swipe navigation
							Cursor c2=mDb.rawQuery("select * from t_risultati  where analisi='Glu' and risultato!='' and dt_cancel is null order by data desc, ora desc",null);
							   // Walks the non-deleted, non-empty Glu rows newest first until it
							   // reaches the one with this row's data, ora and id (column 0).
							   while (c2.moveToNext()){
								   if(cursor.getLong(cursor.getColumnIndex("data"))==c2.getLong(c2.getColumnIndex("data"))
								   		&& cursor.getLong(cursor.getColumnIndex("ora"))==c2.getLong(c2.getColumnIndex("ora"))
							   			&& _id.equals(c2.getString(0)) )
							   		{
							   			// On the first row, moveToPrevious leaves the cursor
							   			// before the first row and getInt throws, so previd
							   			// becomes -1; otherwise previd is the newer neighbour's
							   			// id.
							   			try{  c2.moveToPrevious(); previd=c2.getInt(0);}
							   			catch (Exception e){previd=-1;}
							   			
							   			// The first step returns to the matched row and the second
							   			// reaches the older neighbour; from the last row it moves
							   			// past the end, getInt throws and nexid stays -1.
							   			c2.moveToNext(); 
							   			try{ c2.moveToNext(); nexid=c2.getInt(0);}
							   			catch (Exception e){nexid=-1;}
							   			
							            break;
							   		}
							   }
							   c2.close();

					
					origine=cursor.getString(cursor.getColumnIndex("origine"));

					double risultato = cursor.getDouble(cursor.getColumnIndex("risultato"));
					String risultato_v="";
					
					// Rows with origine "S" can hold the sentinels -1 and 999, which are shown as
					// out-of-range text in the current unit instead of as numbers. For example,
					// 999 with umGlicemia "2" displays ">33.3".
					if(origine.equals("S"))
					{
						if(risultato==-1)
						{
						if(umGlicemia.equals("1"))	risultato_v = "<20";		
						else if (umGlicemia.equals("2")) risultato_v = "<1.1";
						}
						else if(risultato==999)
						{
							if(umGlicemia.equals("1"))	risultato_v = ">600";		
							else if (umGlicemia.equals("2")) risultato_v = ">33.3";
						}
						else
						risultato_v = String.valueOf("" + df.format(risultato));
					}
					else
					risultato_v = String.valueOf("" + df.format(risultato));					
					
					String attivita = cursor.getString(cursor.getColumnIndex("attivita"));

					String kf_v= cursor.getString(cursor.getColumnIndex("aeroF"));
					String kfb_v= cursor.getString(cursor.getColumnIndex("aeroFB"));
					String aeroE_v= cursor.getString(cursor.getColumnIndex("aeroEX"));
					String aeroC_v= cursor.getString(cursor.getColumnIndex("aeroC"));
					
					
					datalong=cursor.getLong(cursor.getColumnIndex("data"));
					oralong=cursor.getLong(cursor.getColumnIndex("ora"));
					
					// Display strings for the stored day and time; they are joined later and
					// parsed with sdf_full to seed the pickers.
					mYear_v = sdf.format((new Date((cursor.getLong(cursor.getColumnIndex("data"))))));
	
					mHour_v = sdf_h.format((new Date((cursor.getLong(cursor.getColumnIndex("ora"))))));
					
					txtRisultato.setText(risultato_v);
					// A result left as shown is written back as stored, not rounded.
					risultato_mostrato = risultato_v;
					risultato_db = cursor.getString(cursor.getColumnIndex("risultato"));
					String evento=cursor.getString(cursor.getColumnIndex("evento"));
					btnEvento.setText(evento);
					
					txtCommento.setText(cursor.getString(cursor.getColumnIndex("commento")));
					
					txtCarboidrati.setText(cursor.getString(cursor.getColumnIndex("carboidrati")));
					txtInsulina.setText(cursor.getString(cursor.getColumnIndex("dose")));
					btnInsulina.setText(cursor.getString(cursor.getColumnIndex("insulina")));
					
					btnDelete=(ImageView) findViewById(R.id.btnDelete);
					// For "S" rows the date, time, result and activity controls are locked and
					// delete is hidden, so only the event, comment, carbohydrate and insulin
					// fields stay editable, matching what _conferma writes for rows that are not
					// "M". "M" rows with autoweb "S" are locked the same way but keep delete.
					if(origine.equals("S"))
					{
						mDateDisplay.setEnabled(false);
						mTimeDisplay.setEnabled(false);
						txtRisultato.setEnabled(false);
						
						rbAtt.setEnabled(false);
						rbPost.setEnabled(false);
						rbPre.setEnabled(false);
						rbMark.setEnabled(false);
						rbMoon.setEnabled(false);
						
						rbAtt2.setClickable(false);
						rbPost2.setClickable(false);
						rbPre2.setClickable(false);
						rbMark2.setClickable(false);
						btnDelete.setVisibility(View.GONE);
						
					}else if(origine.equals("M") && autoweb!=null && autoweb.equals("S")){
						
						mDateDisplay.setEnabled(false);
						mTimeDisplay.setEnabled(false);
						txtRisultato.setEnabled(false);
						
						rbAtt.setEnabled(false);
						rbPost.setEnabled(false);
						rbPre.setEnabled(false);
						rbMark.setEnabled(false);
						rbMoon.setEnabled(false);
						
						rbAtt2.setClickable(false);
						rbPost2.setClickable(false);
						rbPre2.setClickable(false);
						rbMark2.setClickable(false);
						
						btnDelete.setVisibility(View.VISIBLE);
					}
					else
						btnDelete.setVisibility(View.VISIBLE);
					
					// hack is set by hand because setChecked runs here before the change listener
					// is attached; with hack true, the first tap on the restored button clears it.
					if(attivita.equals("A")) {rbAtt.setChecked(true);hack=true;}
					else if(attivita.equals("Pre")) {rbPre.setChecked(true);hack=true;}
					else if(attivita.equals("Post")) {rbPost.setChecked(true);hack=true;}
					else if(attivita.equals("Mark")) {rbMark.setChecked(true);hack=true;}
					else if(attivita.equals("Bed")) {rbMoon.setChecked(true);hack=true;}
					
					try{
						// Rows that are not "S", and "S" rows whose aeroF is "noaero", show the
						// single-choice activity group; other "S" rows show the four aero flags
						// instead. A null aero column throws here, and the catch falls back to the
						// activity group.
						if(!origine.equals("S") ||(origine.equals("S") && kf_v.equals("noaero")))
							 {	layoudet.setVisibility(View.VISIBLE);layoutatt2.setVisibility(View.GONE);}
						else
						{
							
							layoudet.setVisibility(View.GONE);layoutatt2.setVisibility(View.VISIBLE);
							if(aeroE_v.equals("AeroEx")) rbAtt2.setChecked(true); else  rbAtt2.setChecked(false);
							if(kf_v.equals("AeroF")) rbPre2.setChecked(true); else  rbPre2.setChecked(false);
							if(kfb_v.equals("AeroFB")) rbPost2.setChecked(true); else  rbPost2.setChecked(false);
							if(aeroC_v.equals("AeroC")) rbMark2.setChecked(true); else  rbMark2.setChecked(false);
						}
					}
					catch (Exception e) {layoudet.setVisibility(View.VISIBLE);layoutatt2.setVisibility(View.GONE);}
					
				}
				
				cursor.close();
				
			}
			
			
			// date button 
			btnData.setText(sdf.format(new Date()));
			// Today is shown at first, but updateDisplay below overwrites the field from
			// mYear..mDay, which in edit mode come from the row.
			btnData.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					showDialog(DATE_DIALOG_ID);
				}
			});
			
			
			// time button 
			btnOra.setText(sdf_h.format(new Date()));
			btnOra.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					showDialog(TIME_DIALOG_ID);
				}
			});
			
			// Added after the initial setText, so only later changes fire it, starting with
			// updateDisplay below; each time edit recomputes the period label.
			btnOra.addTextChangedListener(new TextWatcher()
			{
			        public void afterTextChanged(Editable s) {}
			        public void beforeTextChanged(CharSequence s, int start, int count,
			            int after) {}

			        public void onTextChanged(CharSequence s, int start, int before,
			            int count) {
			        	_checkPeriod();
			         }
			});
			
			
			// get the current date 
		    Calendar cal = Calendar.getInstance();
		    
		    if(STATO==EDIT)
		    {
		    	 // The joined text has the form dd-MM-yyyy followed directly by HH:mm, which is
		    	 // sdf_full's pattern; if parsing fails, cal keeps the current moment.
		    	 cal = Calendar.getInstance();
		    	 try {
		    		 cal.setTime(sdf_full.parse(mYear_v+mHour_v));
		    	 }catch (Exception e) {}
		    }
		    
		    
		    mYear = cal.get(Calendar.YEAR);
		    mMonth = cal.get(Calendar.MONTH);
		    mDay = cal.get(Calendar.DAY_OF_MONTH);
		    
		    mHour = cal.get(Calendar.HOUR_OF_DAY);
		    mMinute = cal.get(Calendar.MINUTE);


		    // display the current date (this method is below)
		    updateDisplay();
			
		    
			// Lets a tap on the checked button uncheck it. Tapping an unchecked button fires
			// onCheckedChanged first (hack=false), so onClick only sets hack=true. A second tap on
			// the same button finds it checked with hack true and clears the group, and that
			// clearing fires onCheckedChanged again, resetting hack.
			View.OnClickListener radio_listener = new View.OnClickListener() {

			    @Override
			    public void onClick(View v) {
			        // clicking the already checked button clears the selection
			    	if( v.getId() == rAttivita.getCheckedRadioButtonId() && hack )
					{	
						rAttivita.clearCheck();
					}
					else hack=true;
			    	
			    }
			};
			
			
			// Runs on every checked-state change, including the one clearCheck causes, so a new
			// selection is never cleared on its first tap.
			CompoundButton.OnCheckedChangeListener  onCheckedChange = new CompoundButton.OnCheckedChangeListener() {

				   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						
			        	 hack=false;
			       }
				};

				
			    
				btnEvento.setOnClickListener(new View.OnClickListener() {
					
					public void onClick(View arg0) {
						// Item 0 of event_array empties the field; any other item is copied in as
						// text.
						final CharSequence[] items = getResources().getStringArray(R.array.event_array);

						
						AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddResultActivity.this, R.style.AlertDialogCustom));
						builder.setTitle(R.string.evento);
						builder.setItems(items, new DialogInterface.OnClickListener() {
						    public void onClick(DialogInterface dialog, int item) {
								if (item == 0) {
									btnEvento.setText("");
								} else {
									btnEvento.setText(items[item]);
								}
						}});
						AlertDialog alert = builder.create();
						alert.show();
					}
				});
				
				
				rbAtt.setOnCheckedChangeListener(onCheckedChange);
				rbPre.setOnCheckedChangeListener(onCheckedChange);
				rbPost.setOnCheckedChangeListener(onCheckedChange);
				rbMark.setOnCheckedChangeListener(onCheckedChange);
				rbMoon.setOnCheckedChangeListener(onCheckedChange);	
				
				
				rbAtt.setOnClickListener(radio_listener);
				rbPre.setOnClickListener(radio_listener);
				rbPost.setOnClickListener(radio_listener);
				rbMark.setOnClickListener(radio_listener);
				rbMoon.setOnClickListener(radio_listener);	
				
				btnOk=(ImageView)findViewById(R.id.btnOk);
				  
				  btnOk.setOnClickListener(new View.OnClickListener() {
						
						public void onClick(View arg0) {
							_conferma();
						}
					});
				  
	
					// Looked up again because in insert mode the edit branch never assigned it.
					btnDelete=(ImageView)findViewById(R.id.btnDelete);
					btnDelete.setOnClickListener(new View.OnClickListener() {
							
							public void onClick(View arg0) {
								_delete();
							}
						});
			
		}
		else finish();
		mDb.close();
		mDbHelper.close();

	}
	
	/**
	 * STATO holds INSERT or EDIT; onCreate switches it to EDIT when an id is passed, and _conferma
	 * and onTouchEvent branch on it.
	 */
	public static final int INSERT = 0;
	public static final int EDIT = 1;
	public int STATO = INSERT;
	
	/**
	 * Shared between radio_listener and onCheckedChange to tell a first tap on a button from a
	 * repeated one.
	 */
	boolean hack = false;
	
	/**
	 * Row id as text, used in the "_id=" selection of updates and set to the new id after an
	 * insert.
	 */
	String _id=null;
	
	SharedPreferences preferences;


	
	/**
	 * Deletes softly after a yes/no prompt: the row gets a dt_cancel timestamp ("yyyy-MM-dd
	 * HH:mm") instead of being removed, and the neighbour query in onCreate skips rows that have
	 * one. With autoweb "S" the row is also marked fl_invio "W". The activity finishes only on
	 * yes.
	 */
	private void _delete() {
		
		new AlertDialog.Builder(AddResultActivity.this)
	    .setMessage(R.string.delete_result)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
				Date d=new Date();
				
				String mydate= new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
				

				ContentValues values = new ContentValues();

				
				values.put("dt_cancel", mydate);

				if(autoweb!=null && autoweb.equals("S"))
					values.put("fl_invio", "W");

				
				getContentResolver().update(TorroviaProvider.CONTENT_URI, values, "_id="+_id, null);

	        	finish();
	        }


	    })
	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	            dialog.dismiss();
	        }
	     })
	     .show();

	}



	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
	        // Only ACTION_DOWN and ACTION_UP are handled, and every event still goes to the
	        // superclass.
	        switch (touchevent.getAction())
	        {
	            // when user first touches the screen we get the x coordinate
	            case MotionEvent.ACTION_DOWN:
	            {
	                x1 = touchevent.getX();
	                break;
	            }
	            case MotionEvent.ACTION_UP: 
	            {

	                x2 = touchevent.getX();
	                float deltaX = x2 - x1;
	                
	                Log.d("swipe", "" + x1);
	                Log.d("swipe", "" + x2);
	                
                    if(STATO!=INSERT)
                    {
                    
		                // For example, a touch down at x=400 and up at x=200 gives deltaX -200,
		                // which passes the 150 threshold; since x2 < x1, it opens previd, the
		                // newer reading. A rightward swipe opens nexid. In insert mode swipes do
		                // nothing.
		                if (Math.abs(deltaX) > MIN_DISTANCE)
		                {
			                	if(x2 < x1)
			                	{
				                	if(previd!=-1)
				                	{
				                       Intent i = new Intent();
									   i.setClass(AddResultActivity.this, AddResultActivity.class);
									   i.putExtra("Edit", ""+previd);
									   i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
									   
									   	// The replacement activity is started before this one
									   	// finishes, so the move looks like a page change with the
									   	// custom animations.
									   	startActivity(i,ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation2, R.anim.animationleft).toBundle());
						               finish();
				                	}
			                	}
			                	else
			                	{
			                		if(nexid!=-1)
				                	{
					                       Intent i = new Intent();
										   i.setClass(AddResultActivity.this, AddResultActivity.class);
										   i.putExtra("Edit", ""+nexid);
										   
									   		startActivity(i,ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation2, R.anim.animationleft).toBundle());

							               finish();
				                	}
			                	}

		                   // left or right

		                }
	                }

	            }

	    }
	    return super.onTouchEvent(touchevent);
	}
	
	/**
	 * Collects the form and saves it. It writes a new row or updates the current one through the
	 * provider, and finishes only if no step throws; on an exception the stack trace is printed
	 * and the form stays open.
	 */
	private void _conferma() {
		
		String dataScelta = btnData.getText().toString();

		// Compares now with the chosen day at 00:00, so today's date passes because that midnight
		// is already past, while tomorrow's date shows the alert and returns without saving. A
		// parse failure skips the check.
		if(STATO == INSERT && autoweb!=null && autoweb.equals("S"))
		{
			try {
				Date data_Scelta = sdf_Shealth.parse(dataScelta+" 00:00");
				Date now=new Date();

				if(now.before(data_Scelta))
				{
					AlertDialog alertDialog = new AlertDialog.Builder(AddResultActivity.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(getString(R.string.data_futura));
					alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
						   public void onClick(DialogInterface dialog, int which) {
						      dialog.dismiss();
						   }
						});
					alertDialog.show();
					return;
				}
			} catch (Exception e) {
			}
		}
        
		
		String mHour_Scelta = btnOra.getText().toString();
		txtPeriodo.getText().toString();
		String attivita_Scelta="";
		if( rbAtt.isChecked()) attivita_Scelta="A";
		else if( rbPre.isChecked())attivita_Scelta="Pre";
		else if( rbPost.isChecked())attivita_Scelta="Post";
		else if( rbMark.isChecked())attivita_Scelta="Mark";
		else if( rbMoon.isChecked())attivita_Scelta="Bed";
		
			
		String risultato_Scelta=txtRisultato.getText().toString();
		String evento_Scelta=btnEvento.getText().toString();
		String commento_Scelta=txtCommento.getText().toString();
		
		String carboidrati_Scelta=txtCarboidrati.getText().toString();
		String insulina_Dose_Scelta=txtInsulina.getText().toString();
		String insulina_Scelta=btnInsulina.getText().toString();
		// The period is derived from the chosen time and the six boundary strings, and is stored
		// in periodo.
		String period=Utility.getPeriod(mHour_Scelta,digiuno,mattino,primo_p,tardo_p,sera,notte);
		
		try {
			
			ContentValues values= new ContentValues();
			values.put("evento", evento_Scelta);
			values.put("commento", commento_Scelta);
			
			values.put("carboidrati", carboidrati_Scelta);
			values.put("dose", insulina_Dose_Scelta);
			values.put("insulina", insulina_Scelta);
			
			// In edit mode, rows whose origine is not "M" keep their activity, result, period,
			// date and time; only the note, carbohydrate and insulin fields are updated.
			if(STATO==INSERT || (STATO==EDIT && origine.equals("M")))
			{
				values.put("attivita", attivita_Scelta);
				// When inserting, risultato_mostrato is null, so the entered text is always
				// written.
				values.put("risultato", risultato_Scelta.equals(risultato_mostrato) ? risultato_db : risultato_Scelta);
				values.put("periodo", period);
				// The date column holds the chosen day with a 12:00 time, in milliseconds.
				values.put("data", sdf_db.parse(dataScelta+"  12:00:00.000").getTime());
				
				// Only hours and minutes are parsed, so ora is that time on the epoch day in the
				// default time zone; with UTC as the zone, "08:30" gives 30,600,000.
				values.put("ora", sdf_h.parse(mHour_Scelta).getTime());
				
			}
			
			if(STATO==INSERT)
			{
				values.put("analisi", "Glu");
				values.put("aeroC", "noaero");
				values.put("aeroF", "noaero");
				values.put("aeroFB", "noaero");
				values.put("aeroEX", "noaero");
				

				// Unlike data and ora, the value for S Health combines the chosen date and time
				// into one instant.
				long	milliseconds = sdf_Shealth.parse(dataScelta+" "+mHour_Scelta).getTime();
				
				// A result that Float.parseFloat cannot read throws here, before any row is
				// inserted, so nothing is saved and the form stays open.
				if(risultato_Scelta.length()>0)
				{
						// S Health expects mmol/L
						if(umGlicemia.equals("1"))
							Smana.inserisci_glicemia(milliseconds,Float.parseFloat(risultato_Scelta)/18, commento_Scelta, attivita_Scelta);
						
						else
							Smana.inserisci_glicemia(milliseconds,Float.parseFloat(risultato_Scelta), commento_Scelta, attivita_Scelta);
				}
				
				// This runs only in the insert branch, so it always writes "M".
				values.put("origine", STATO==INSERT?"M":origine);
				
				
				// The new row is marked "W" and the sender service is started with the "send_now"
				// category.
				if(autoweb!=null && autoweb.equals("S"))
				{
					values.put("fl_invio", "W");
						   Intent ServiceSender=new Intent(this,SenderToWebService.class);
						   ServiceSender.addCategory("send_now");
						   startService(ServiceSender);
				}
				
				// The provider returns the new row's Uri, and parseId takes its trailing id.
				_id = Long.toString(ContentUris.parseId(getContentResolver().insert(
						TorroviaProvider.CONTENT_URI, values)));
				
			}
			else
				if(STATO==EDIT)
				{
					getContentResolver().update(TorroviaProvider.CONTENT_URI, values, "_id="+_id, null);
				}
			
			finish();
			
			
		} catch (Exception e) {
			e.printStackTrace();
		}

	}


	/**
	 * Shows the current period's name and hour range. The name comes from preferences with a
	 * string resource as default. The range is the first two characters of this period's boundary
	 * and of the next one. MAXPERI, default 6, decides which period wraps back to digiuno: with 8,
	 * notte runs to custom1, custom1 to custom2, and custom2 to digiuno.
	 */
	private void _checkPeriod() {

		// mattino is null when the parameters row was missing, and then nothing is shown.
		if( mattino!=null) {
			getResources();
			btnOra.getText().toString().trim();

			// The period is worked out from the time in btnOra, so it follows a changed time.
			String scenario = Utility.getperiodforDiario(sdf_h.parse(btnOra.getText().toString(), new ParsePosition(0)).getTime(),datalong,preferences,this);

			if(scenario=="mattino")
			{
				txtPeriodo.setText(preferences.getString("mattino",getString(R.string.mattino)));
				txtPeriodoOre.setText(mattino.substring(0,2)+" - "+primo_p.substring(0,2));
			}
			
			else if(scenario=="primo_pomeriggio")
			{
				txtPeriodo.setText(preferences.getString("primo_pomeriggio",getString(R.string.primo_pomeriggio)));
				txtPeriodoOre.setText(primo_p.substring(0,2)+" - "+tardo_p.substring(0,2));
	 		}
			
			else if(scenario=="tardo_pomeriggio")
			{
				txtPeriodo.setText(preferences.getString("tardo_pomeriggio",getString(R.string.tardo_pomeriggio)));
				txtPeriodoOre.setText(tardo_p.substring(0,2)+" - "+sera.substring(0,2));
			}
			
			else if(scenario=="sera")
			{
				txtPeriodo.setText(preferences.getString("sera",getString(R.string.sera)));
				txtPeriodoOre.setText(sera.substring(0,2)+" - "+notte.substring(0,2));
			}
			
			else if(scenario=="notte")
			{
				txtPeriodo.setText(preferences.getString("notte",getString(R.string.notte)));
				// With the default six periods notte closes the day; with more, the first custom
				// period follows it.
				if(preferences.getInt("MAXPERI", 6)==6)
					txtPeriodoOre.setText(notte.substring(0,2)+" - "+digiuno.substring(0,2));
				else
					txtPeriodoOre.setText(notte.substring(0,2)+" - "+custom1.substring(0,2));
			}

			else if(scenario=="digiuno")
			{
				txtPeriodo.setText(preferences.getString("digiuno",getString(R.string.digiuno)));
				txtPeriodoOre.setText(digiuno.substring(0,2)+" - "+mattino.substring(0,2));
			}
			
			else if(scenario=="periodocustoms1")
			{
				txtPeriodo.setText(preferences.getString("periodocustoms1",getString(R.string.custom7)));
				if(preferences.getInt("MAXPERI", 6)==7)
					txtPeriodoOre.setText(custom1.substring(0,2)+" - "+digiuno.substring(0,2));
				else
					txtPeriodoOre.setText(custom1.substring(0,2)+" - "+custom2.substring(0,2));
			}

			else if(scenario=="periodocustoms2")
			{
				txtPeriodo.setText(preferences.getString("periodocustoms2",getString(R.string.custom8)));
				if(preferences.getInt("MAXPERI", 6)==8)
					txtPeriodoOre.setText(custom2.substring(0,2)+" - "+digiuno.substring(0,2));
				else
					txtPeriodoOre.setText(custom2.substring(0,2)+" - "+custom3.substring(0,2));
			}

			else if(scenario=="periodocustoms3")
			{
				txtPeriodo.setText(preferences.getString("periodocustoms3",getString(R.string.custom9)));
				if(preferences.getInt("MAXPERI", 6)==9)
					txtPeriodoOre.setText(custom3.substring(0,2)+" - "+digiuno.substring(0,2));
				else
					txtPeriodoOre.setText(custom3.substring(0,2)+" - "+custom4.substring(0,2));
			}

			else if(scenario=="periodocustoms4")
			{
				txtPeriodo.setText(preferences.getString("periodocustoms4",getString(R.string.custom10)));
				if(preferences.getInt("MAXPERI", 6)==10)
					txtPeriodoOre.setText(custom4.substring(0,2)+" - "+digiuno.substring(0,2));
			}

		}
		
	}

	
	@Override
	protected void onResume() {
		
		super.onResume();
		
		// umGlicemia stays null when onCreate finished early for lack of parameters, so the whole
		// refresh is skipped.
		if(umGlicemia!=null){
		
			DatabaseHelper mDbHelper = new DatabaseHelper(this);
			SQLiteDatabase mDb = mDbHelper.getReadableDatabase();
			
			TextView txtUmGlicemia=(TextView) findViewById(R.id.lbUmGlicemia);
			TextView txtUmCarboidrati=(TextView) findViewById(R.id.lbUmCarboidrati);
			
			// Any value other than "1" is labelled mmol/L and oz.
			String umGlicemia_v=umGlicemia.equals("1")?"mg/dL":"mmol/L";
			String umCarboidrati_v=umCarboidrati.equals("1")?"g":"oz";
			
			txtUmGlicemia.setText(umGlicemia_v);
			txtUmCarboidrati.setText(umCarboidrati_v);

			// The insulin choices are rebuilt on every resume so that they reflect the current
			// t_insulina rows; item 0, the no-insulin entry, clears the field when picked.
			Cursor cursor = mDb.rawQuery("select * from t_insulina", null );
			
			LinkedList<String> listItems=new LinkedList<String>();
			listItems.add(getResources().getString(R.string.no_insulina));
			
			while(cursor.moveToNext())
			{
				String listItem=cursor.getString(cursor.getColumnIndex("desc_insulina"));
				
				listItems.add(listItem);
			}

			cursor.close();
			
			final CharSequence[] items = listItems.toArray(new CharSequence[listItems.size()]);
			
			btnInsulina.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(AddResultActivity.this, R.style.AlertDialogCustom));
					builder.setTitle(R.string.evento);
					builder.setItems(items, new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int item) {
							if (item == 0) {
								btnInsulina.setText("");
							} else {
								btnInsulina.setText(items[item]);
							}
					}});
					AlertDialog alert = builder.create();
					alert.show();
				}
			});
			
			// Insulin entry is disabled when the parameter is missing, empty or "N".
			if(insulina==null || insulina.length()==0 || insulina.equals("N")){
				btnInsulina.setEnabled(false);
				txtInsulina.setEnabled(false);
			}			
			
		
			// Called again so that the period label uses preferences that may have changed while
			// the activity was paused.
			_checkPeriod();
			
			mDb.close();
			mDbHelper.close();


	    }
	}


	
	// the callback received when the user "sets" the date in the dialog
    private DatePickerDialog.OnDateSetListener mDateSetListener =	new DatePickerDialog.OnDateSetListener() {
		// Stores the picked date and refreshes the field; _checkPeriod does not run, because only
		// the time field has the watcher.
		public void onDateSet(DatePicker view, int year, 
				int monthOfYear, int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};
	
	// the callback received when the user "sets" the time in the dialog
	private TimePickerDialog.OnTimeSetListener mTimeSetListener =
		new TimePickerDialog.OnTimeSetListener() {

			// Stores the picked time; updateDisplay rewrites the time text, which fires
			// _checkPeriod through the watcher.
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				updateDisplay();
			}
		};
		
	
	@Override
    protected Dialog onCreateDialog(int id) {
	    // showDialog builds each dialog once per id from the current picker state; returning null
	    // for an unknown id means no dialog is shown.
	    switch (id) {
	    case DATE_DIALOG_ID:
	        return new DatePickerDialog(this,
	            mDateSetListener, 
	            mYear, mMonth, mDay);
	    case TIME_DIALOG_ID:
	        return new TimePickerDialog(this,
	            mTimeSetListener, mHour, mMinute,true);
	    }
	    return null;
		}
	 
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
	    // Cached dialogs are reset to the current fields each time they open, so they show what
	    // the form shows.
	    switch (id) {
	    case DATE_DIALOG_ID:
	        ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	        break;
	    case TIME_DIALOG_ID:
	        ((TimePickerDialog) dialog).updateTime(mHour, mMinute);
	        break;
	    }
	}
	
		
	// updates the date and time fields
	private void updateDisplay() {
		// Starts from the current moment and overwrites only the fields it formats, so the date
		// text shows mYear/mMonth/mDay and the time text mHour:mMinute.
		Calendar c2 = Calendar.getInstance();
		
		c2.set(Calendar.MONTH,mMonth);
		c2.set(Calendar.YEAR,mYear);
		c2.set(Calendar.DAY_OF_MONTH,mDay);
		mDateDisplay.setText(
				sdf.format((c2.getTime())));
		
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, mHour);
		c.set(Calendar.MINUTE, mMinute);
		mTimeDisplay.setText(sdf_h.format((c.getTime())));
	}
	
	/**
	 * Replaced in onCreate according to umGlicemia; dfs supplies the '.' separator.
	 */
	DecimalFormat df = new DecimalFormat("0");
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();

	
	public void _showSpinner(final String title,final String text){
		
		try {
			// When a spinner is already showing, only its text changes; otherwise a new
			// SpotsDialog with the Custom style is shown. Exceptions are ignored.
			if (waitSpinner != null && waitSpinner.isShowing()) changeState(text);
			else {
				waitSpinner = new SpotsDialog(this, R.style.Custom);
				waitSpinner.setMessage(text);
				waitSpinner.show();
			}
		}catch (Exception e){}
	}

	private void changeState(final String text){
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					// Updates the spinner's title view by its id, on the UI thread.
					TextView title = (TextView) waitSpinner.findViewById(R.id.title);
					title.setText(text);
				}catch (Exception e){Log.d("","");}
			}
		});
	}


	private void showMessage(final String message)
	{
		// Posts the toast to the UI thread, so this can be called from any thread.
		runOnUiThread(new Runnable() {
			   public void run() {
                   Toast.makeText(AddResultActivity.this, message ,Toast.LENGTH_LONG).show();
			   }
			});
		
	}


	public String DOM2String(Document document)
	        throws TransformerException
	{
	    // Serialises the DOM to text with no XML declaration and with indenting; transform errors
	    // propagate as TransformerException.
	    Transformer transformer =
	        TransformerFactory.newInstance().newTransformer();
	    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
	    transformer.setOutputProperty(OutputKeys.INDENT, "yes");
	    StringWriter sw = new StringWriter();
	    StreamResult result = new StreamResult(sw);
	    DOMSource source = new DOMSource(document);
	    transformer.transform(source, result);
	    return sw.toString();
	}

}
