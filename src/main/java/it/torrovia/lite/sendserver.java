/*
 * An activity that lets the user pick a day range and, for every t_risultati row whose data falls
 * inside it, sets fl_invio to W and then closes. Both date fields open the same date picker. The
 * chiamante field records which field was tapped, and updateDisplay turns the picked day into the
 * from calendar at the day's start or the to calendar at its end. The send button runs a direct
 * query on a background thread and updates each matching row through TorroviaProvider by _id. On
 * screens larger than normal the activity takes a dialog theme.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class sendserver extends Activity 
{
	ImageView btnannulla,btninvia;
	EditText dadata,adata;
	/**
	 * 1 means the from field and 2 the to field. It must be set before the picker opens, because
	 * updateDisplay reads it to choose which bound to change.
	 */
	private int chiamante = 0;
	SimpleDateFormat sdf_hour = new SimpleDateFormat("HH:mm:ss");
	SimpleDateFormat sdf_parse22 = new SimpleDateFormat("MM/dd/yyyyHH:mm:ss");
	SimpleDateFormat sdf_format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	Context parentContext;
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 2;
	
	private EditText mDateDisplay,mdateDisplay2;
	
	/**
	 * The last picked date. It seeds the picker and is zero-based in the month, as Calendar is.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour,mMinute;
	/**
	 * These are the inclusive bounds of the query in invia. from is set when chiamante is 1 and to
	 * when it is 2.
	 */
	Calendar to;
	Calendar from;

@Override
protected void onCreate(Bundle savedInstanceState) 
{
	super.onCreate(savedInstanceState);
	// The mask keeps only the screen size bits, so large and extra-large screens get the dialog
	// theme before the layout is inflated.
	int screenSize = getResources().getConfiguration().screenLayout &
        Configuration.SCREENLAYOUT_SIZE_MASK;
	
	if ( screenSize > Configuration.SCREENLAYOUT_SIZE_NORMAL)
		super.setTheme(android.R.style.Theme_Dialog);
	parentContext = this.getBaseContext();
	setContentView(R.layout.sendserver);
	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	// dadata and mDateDisplay refer to the same view, as do adata and mdateDisplay2.
	dadata=(EditText)findViewById(R.id.txtdadata);
	mDateDisplay = (EditText) findViewById(R.id.txtdadata);
    mdateDisplay2 = (EditText) findViewById(R.id.txtadata);
	adata=(EditText)findViewById(R.id.txtadata);
	// Both fields show today, and the range is set to the whole of today below until a date is
	// picked.
	dadata.setText(sdf.format(new Date()));
	dadata.setOnClickListener(new View.OnClickListener() {
		
	public void onClick(View v) {
		chiamante=1;
		showDialog(DATE_DIALOG_ID);	
		}
	});
	adata.setText(sdf.format(new Date()));
	adata.setOnClickListener(new View.OnClickListener() {
		
	public void onClick(View v) 
	{
		chiamante=2;
		showDialog(DATE_DIALOG_ID);
	}
	});
    final Calendar c = Calendar.getInstance();
    Calendar c1=Calendar.getInstance();
    mYear = c.get(Calendar.YEAR);
    mMonth = c.get(Calendar.MONTH);
    mDay = c.get(Calendar.DAY_OF_MONTH);
    // chiamante stays 2 after this line until a date field is tapped.
    chiamante=1; updateDisplay();
    chiamante=2; updateDisplay();
    btninvia=(ImageView) findViewById(R.id.btninviaweb);
	btninvia.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			invia();
		}
	});
	btnannulla=(ImageView) findViewById(R.id.btnChiudisendServer);
	btnannulla.setOnClickListener(new View.OnClickListener() {
		
		public void onClick(View v) {
			annulla();
		}
	});	
	
	
}

// updates the date in the TextView
private void updateDisplay() 
{
	Calendar ccc=Calendar.getInstance();
	    
	    ccc.set(Calendar.MONTH,mMonth);
	    ccc.set(Calendar.YEAR, mYear);
	    ccc.set(Calendar.DAY_OF_MONTH, mDay);
	    // Picking 5 March for the from field gives 05-03-yyyy 00:00:00.000, and picking it for the
	    // to field gives 23:59:59.999 on the same day.
	    if (chiamante==1)
	    {
	    	mDateDisplay.setText(sdf.format(ccc.getTime()));
	    	
	    	from=Calendar.getInstance();
	    	from.setTime(ccc.getTime());
	    	
	    	// from starts at 00:00:00.000 of the picked day.
	    	from.set(Calendar.HOUR_OF_DAY, 0);
	    	from.set(Calendar.MINUTE, 0);
	    	from.set(Calendar.SECOND, 0);
	    	from.set(Calendar.MILLISECOND, 0);
	    	
	    }
	    else
	    {
	    	to=Calendar.getInstance();
	    	to.setTime(ccc.getTime());
	    	
	    	mdateDisplay2.setText(sdf.format(ccc.getTime()));
	    	// This is the end of the day, so the inclusive query covers all of it: picking day D
	    	// gives D 23:59:59.999.
	    	to.set(Calendar.HOUR_OF_DAY, 23);
	    	to.set(Calendar.MINUTE, 59);
	    	to.set(Calendar.SECOND, 59);
	    	to.set(Calendar.MILLISECOND, 999);
	    }
}

    private void annulla()
	{
    	finish();
	}
	
	private void invia()
	{
		// Only the thread start can throw here, because errors in the background work are caught
		// inside the thread.
		try 
		{
			_sendwebserver();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	@Override
    protected Dialog onCreateDialog(int id) {
        // showDialog creates each dialog once through this method and reuses it after that, so
        // onPrepareDialog below resets it to the stored date every time it opens.
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this,
                        mDateSetListener,
                        mYear, mMonth, mDay);
      case TIME_DIALOG_ID:
            return new TimePickerDialog(this,mTimeSetListener, mHour, mMinute, true);
           
        }
        return null;
    }
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DATE_DIALOG_ID:
            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
            break;
        case TIME_DIALOG_ID:
        	((TimePickerDialog) dialog).updateTime(mHour, mMinute);
            break;
        }
    }
	
	/**
	 * Stores the picked day and lets updateDisplay apply it to the field chosen by chiamante.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    updateDisplay();
                }
            };
	
            private TimePickerDialog.OnTimeSetListener mTimeSetListener =
                    new TimePickerDialog.OnTimeSetListener() {
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            mHour = hourOfDay;
                            mMinute = minute;
                            updateDisplay();
                        }
                    };
                    private ProgressDialog waitSpinner = null;

                    // marks the results in the selected date range as waiting to be sent
                    private void _sendwebserver() throws ParserConfigurationException, TransformerException, DOMException, IOException
                    {  
                        // The query and the updates run on a new thread so they stay off the UI
                        // thread.
                        new Thread (new Runnable(){
                           public void run(){
                            try
                {
                
                
                    DatabaseHelper dbHelper = new DatabaseHelper(getApplication());
                    SQLiteDatabase db = dbHelper.getReadableDatabase();
                    Cursor c;
                    // If either bound is missing, it falls back to the current instant.
                    if (from==null)
                    {
                    	from=Calendar.getInstance();
                    }
                    if (to==null)
                    {
                    	to=Calendar.getInstance();
                    }
                    // data is compared as epoch milliseconds, with both ends inclusive. With the
                    // default range this selects every row stamped today from 00:00:00.000 to
                    // 23:59:59.999.
                    c = db.rawQuery("select * from t_risultati where data >="+from.getTime().getTime()+" and data<= "+to.getTime().getTime(),null);
                    
                    while (c.moveToNext())
                     {
                    	        // Each row is updated on its own through the provider rather than
                    	        // through db, with a selection on _id, which is read from column
                    	        // 0.
                    	        ContentValues values = new ContentValues();
                    			values.put("fl_invio","W");
                    			ContentResolver cr = getContentResolver();
                    			cr.update(TorroviaProvider.CONTENT_URI, values,"_id=" + c.getInt(0), null);
                    	
                     
                     }
                    c.close();
                    dbHelper.close();
                    db.close();
                    
                    
                    
                    // The activity closes once all rows in the range are marked.
                    finish();
             
                            
                            
                        } catch (Exception e) {
                        	e.printStackTrace();
                        }
                            
                           }
                      }).start();
                        
                    }
                    
                    /**
                     * Serializes a DOM document into an indented XML string with no XML
                     * declaration.
                     */
                    public String DOM2String(org.w3c.dom.Document doc) throws TransformerException 
                    { 
                    String xmlString = ""; 
                    Transformer t = null; 
                     
                        t = TransformerFactory.newInstance().newTransformer(); 
                    t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes"); 
                    t.setOutputProperty(OutputKeys.INDENT, "yes"); 
                    StringWriter sw = new StringWriter(); 
                    StreamResult sr = new StreamResult(sw); 
                    DOMSource db = new DOMSource(doc); 
                    t.transform(db, sr); 
                    xmlString = sw.toString(); 
                    return xmlString; 
                    } 
                    
                	/**
                	 * Posts the toast to the UI thread, so it can be called from the background
                	 * thread.
                	 */
                	private void showMessage(final String message) {
                		runOnUiThread( new Runnable() 
                		{
                			public void run() 
                			{
                				
                				Toast.makeText(sendserver.this, message, Toast.LENGTH_LONG).show();
                			}
                		}
                		);
                		
                	}
}
