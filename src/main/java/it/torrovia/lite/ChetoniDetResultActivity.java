/*
 * Shows one ketone result for editing, or an empty form for a new one, and saves, updates or
 * deletes it through TorroviaProvider. An "Edit" extra holding a row _id switches the screen from
 * INSERT to EDIT. It then loads that row and scans all ketone rows in list order to find the
 * neighbouring ids, so a horizontal swipe can open the previous or next result in place of this
 * one. Date and time are kept in mYear to mMinute, set by the pickers, and updateDisplay writes
 * them to the two text fields that _conferma parses when saving.
 */
package it.torrovia.lite;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.TorroviaProvider;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ChetoniDetResultActivity extends Activity 
{
	static final int DATE_DIALOG_ID = 1;
	static final int TIME_DIALOG_ID = 2;
  EditText			btnData;
  EditText			btnOra;
  ImageView			btnOk;
  ImageView			btnDelete;
  EditText			txtRisultato;
  EditText			txtCommento;
	/**
	 * Day format used for the date field and for parsing it back; sdf_h is for the time field.
	 */
	SimpleDateFormat	sdf=new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat	sdf_h=new SimpleDateFormat("HH:mm");
	/**
	 * Parses the date text and time text concatenated without a separator, for example
	 * "dd-MM-yyyy" plus "08:30".
	 */
	SimpleDateFormat	sdf_full=new SimpleDateFormat("dd-MM-yyyyHH:mm");
	/**
	 * Row id as a string from the "Edit" extra; stays null for a new entry.
	 */
	String _id=null;
	private EditText mDateDisplay,mTimeDisplay;
	public int STATO=INSERT; //0 inserimento, 1 edit
	public static final int INSERT = 0;
	public static final int EDIT = 1;
	/**
	 * Origin flag of the loaded row; "S" locks date, time and result so that only the comment can
	 * change.
	 */
	String originaa="";
	
	/**
	 * Ids of the neighbouring results for swipe navigation; -1 means there is no row in that
	 * direction.
	 */
	private int previd=-1,nexid=-1;
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
      super.onCreate(savedInstanceState);
      // The masked screen size is above NORMAL on large and extra-large screens, where the screen
      // is shown with the dialog theme; the theme has to be set before setContentView.
      if ((this.getResources().getConfiguration().screenLayout & 
    		  Configuration.SCREENLAYOUT_SIZE_MASK) > Configuration.SCREENLAYOUT_SIZE_NORMAL) 
      {
    	this.setTheme(android.R.style.Theme_Dialog);
      }
      setContentView(R.layout.risultato_chetoni);
      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

      Intent activityThatCalled=getIntent();
      Bundle extras=activityThatCalled.getExtras();
      if (extras!=null)
      {
    	  _id=extras.getString("Edit");
      }
      mDateDisplay=(EditText)findViewById(R.id.btnData);
      mTimeDisplay=(EditText)findViewById(R.id.btnOra);
      btnData=(EditText)findViewById(R.id.btnData);
      btnOra=(EditText)findViewById(R.id.btnOra);
      txtRisultato=(EditText)findViewById(R.id.txtRisultato);
      txtCommento=(EditText)findViewById(R.id.txtCommento);
      String dal_db="",ora_db="";
      // An empty string counts the same as no extra and keeps insert mode.
      if (_id!=null && _id.length()>0)
      {
    	  STATO=EDIT;
    	  String IDMS[]=new String[] {"data","ora","commento","risultato","origine"};    	  
        	// The five requested columns are read by name below; the row is looked up by appending
        	// its _id to the provider URI.
        	Cursor c=getContentResolver().query(Uri.withAppendedPath(TorroviaProvider.CONTENT_URI, String.valueOf(_id)),IDMS,null,null,null);
        	if (c.moveToFirst())
        	{
        		// find the ids of the previous and next ketone results for swipe navigation
        	    DatabaseHelper db=new DatabaseHelper(this);
        	    SQLiteDatabase mDb = db.getReadableDatabase();
        	    
              	// Same ordering as the list, so the row before the current one is the newer
              	// neighbour and the row after it is the older one.
              	Cursor c2=mDb.rawQuery("select * from t_risultati  where analisi='Ket' and risultato!='' order by data desc, ora desc",null); 
              	
              	while(c2.moveToNext())
              	{
              		// The current row is recognised by equal data and ora and its own _id, so a
              		// row sharing its date, time and result is not taken for it.
              		if (c.getLong(c.getColumnIndex("data"))==c2.getLong(c2.getColumnIndex("data")))
              		{
              			if (c.getLong(c.getColumnIndex("ora"))==c2.getLong(c2.getColumnIndex("ora")))
              			{
              				if (_id.equals(c2.getString(0)))
              				{
              					try
              					{
              						// On the first row this moves before the start and getInt
              						// throws, so previd becomes -1.
              						c2.moveToPrevious();
              						previd=c2.getInt(0);
              					}
              					catch (Exception e)
              					{
              						previd=-1;
              					}
              					// Steps back onto the current row, then the next move goes one row
              					// past it.
              					c2.moveToNext();
              					try
              					{
              						// On the last row this moves past the end and getInt throws,
              						// so nexid becomes -1.
              						c2.moveToNext();
              						nexid=c2.getInt(0);
              					}
              					catch (Exception e)
              					{
              						nexid=-1;
              					}
              					db.close();
              	        	    mDb.close();
              	        	    c2.close();
              	        	    break;
              				}
              			}
              		}
              	}
              	db.close();
        	    mDb.close();
        	    c2.close();
        		originaa=c.getString(c.getColumnIndex("origine"));
        		// data and ora are stored as millisecond values and are turned back into the field
        		// formats here; they are used below to seed the pickers.
        		dal_db=sdf.format(c.getLong(c.getColumnIndex("data")));
        		ora_db=sdf_h.format(c.getLong(c.getColumnIndex("ora")));
        		txtRisultato.setText(c.getString(c.getColumnIndex("risultato")));
        		txtCommento.setText(c.getString(c.getColumnIndex("commento")));
        		if (originaa.equals("S"))
        		{
        	        mDateDisplay.setEnabled(false);
        	        mTimeDisplay.setEnabled(false);
        	        txtRisultato.setEnabled(false);	
        		}
        	}
        	c.close(); 
      }
      // The current date and time are written first; updateDisplay below overwrites both fields
      // with the picker values, which in edit mode come from the stored row.
      btnData.setText(sdf.format(new Date()));
      btnData.setOnClickListener(new View.OnClickListener() {
		  @Override
	      public void onClick(View bb) {
				showDialog(DATE_DIALOG_ID);	
	      }
	    });
      btnOra.setText(sdf_h.format(new Date()));
      btnOra.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View bb) {
				showDialog(TIME_DIALOG_ID);
			}
		  });
      Calendar cal = Calendar.getInstance();
      if (STATO==EDIT)
      {
    	cal = Calendar.getInstance();
    	try
    	{
    	// Rebuilds the stored moment, for example a day text plus "08:30" gives that day at 8:30;
    	// if parsing fails, cal keeps the current time.
    	cal.setTime(sdf_full.parse(dal_db+ora_db));
    	}
    	catch (Exception e)
    	{
    		
    	}
      }
      mYear = cal.get(Calendar.YEAR);
      mMonth = cal.get(Calendar.MONTH);
      mDay = cal.get(Calendar.DAY_OF_MONTH);
      mHour=cal.get(Calendar.HOUR_OF_DAY);
      mMinute=cal.get(Calendar.MINUTE);
      // Must run after the m fields are set, because it writes them into the date and time fields.
      updateDisplay();
      btnOk=(ImageView)findViewById(R.id.btnOk);
      btnOk.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View bb) {
          _conferma();
        }
      });
      btnDelete=(ImageView)findViewById(R.id.btnDelete);
      btnDelete.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View bb) {
        	_delete();
        }
      });
    }
    /**
     * Horizontal travel in pixels a touch must exceed to count as a swipe.
     */
    static final int MIN_DISTANCE = 150;
    private float x1,x2;
    @Override
    public boolean onTouchEvent(MotionEvent touchevent)
    {
        // horizontal swipe moves to the previous or next result
        switch (touchevent.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                {
                    x1 = touchevent.getX();
                    break;
                }
            case MotionEvent.ACTION_UP:
                {
                    x2 = touchevent.getX();
                    float dx=x2-x1;
                    Log.d("swipe",""+x1);
                    Log.d("swipe",""+x2);
                    // Swiping is ignored for a new entry, which has no neighbours.
                    if (STATO!=INSERT)
                    {
                	    if (Math.abs(dx)> MIN_DISTANCE)
                	    {
                	            // Example: down at x 400, up at x 200 gives dx -200, over 150 and
                	            // moving left, so the newer neighbour opens; down at 100, up at
                	            // 200 gives 100, too short to act.
                	            if (x2 < x1) 
                	            { 
                	            if (previd!=-1)
                    			{
                    	            Intent i = new Intent();
                    		    	i.setClass(this,ChetoniDetResultActivity.class);
                    		    	i.putExtra("Edit",""+previd);
                    		    	i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    		    	ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation2, R.anim.animationleft);
                    		    	this.startActivity(i, options.toBundle());
                    		    	// This screen closes so that the swiped-to result replaces it
                    		    	// instead of piling up.
                    		    	this.finish();
                    			}
                	            } 
                	            else 
                	            {
                		        	if (nexid!=-1)
                		        	{
                    	            Intent i = new Intent();
                    		    	i.setClass(this,ChetoniDetResultActivity.class);
                    		    	i.putExtra("Edit",""+nexid);
                    		    	ActivityOptions options = ActivityOptions.makeCustomAnimation(getApplicationContext(), R.anim.animation2, R.anim.animationleft);
                    		    	this.startActivity(i, options.toBundle());
                    		    	this.finish();
                		    	}
                	            }
                	    }
                    }
                    break;
                }
        case MotionEvent.ACTION_OUTSIDE:
		break;
		default:
		break;
        }
        // Only touches that no child view consumed arrive here, and all of them are still passed
        // to the default handler.
        return super.onTouchEvent(touchevent);
    }    
    private void _delete()
    {
	    // The row is removed only after the user confirms; "no" just closes the dialog.
	    new AlertDialog.Builder(this)
	    .setMessage(R.string.delete_ketone)
	    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int b1) 
	      {	          	
	      	// Deletes by _id through the provider and closes the screen.
	      	getContentResolver().delete(TorroviaProvider.CONTENT_URI,"_id="+_id, null);
	    	finish();
	      }
	    })
	    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
	    {
	      @Override
	      public void onClick(DialogInterface dialog, int b2) 
	      {
	        dialog.dismiss();
	      }
	    })
	    .show();
    }

    private void _conferma()
    {
		String dal_db=btnData.getText().toString();
		String ora_db=btnOra.getText().toString();
        String risultato_db=txtRisultato.getText().toString();
        String commento=txtCommento.getText().toString();
        // A result that is blank or only spaces saves nothing and leaves the screen open.
        if (risultato_db.trim().length()>0)
        {
		  try
		  {
			ContentValues dm=new ContentValues();
			// For locked "S" rows only the comment is written, so date, time, result and origin
			// keep their stored values.
			if (STATO==EDIT && originaa.equals("S"))
			{
				dm.put("commento", commento);
			}
			else
			{
		        // data holds the day at 12:00, as meter rows do, and ora holds only the time, as
		        // milliseconds on the epoch day. The list sorts on both.
		        dm.put("data",sdf_full.parse(dal_db+"12:00").getTime());
		        dm.put("ora",sdf_h.parse(ora_db).getTime());
		        dm.put("risultato",risultato_db);
		        dm.put("commento", commento);
		        dm.put("analisi","Ket");
		        // Every row saved from this form is marked with origin "M".
		        dm.put("origine","M");
			}
			if (STATO==INSERT)
			{
      			getContentResolver().insert(TorroviaProvider.CONTENT_URI,dm);
			}
			else if (STATO==EDIT)
			{
	      	    getContentResolver().update(TorroviaProvider.CONTENT_URI,dm, "_id=" + _id, null);
			}
			// Runs only when the parse and the provider call did not throw; on an exception the
			// trace is printed and the form stays open.
			finish();
			}
		  catch (Exception e)
		  {
			e.printStackTrace();
		  }
        }
    }
    
      /**
       * Picker state: mMonth is zero-based as in Calendar, and mHour runs from 0 to 23.
       */
      private int mYear;
      private int mMonth;
      private int mDay;
	  private int mHour;
	  private int mMinute;

      private DatePickerDialog.OnDateSetListener mDateSetListener =
	            new DatePickerDialog.OnDateSetListener() {
	        public void onDateSet(DatePicker view, int year, 
	                              int monthOfYear, int dayOfMonth) 
	        {
	            mYear = year;
	            mMonth = monthOfYear;
	            mDay = dayOfMonth;
	            updateDisplay();
	        }
	    };

	  private TimePickerDialog.OnTimeSetListener mTimeSetListener =
	            new TimePickerDialog.OnTimeSetListener() 
	    {
	        @Override
			public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
	        {
	            mHour = hourOfDay;
	        	mMinute = minute;
	            updateDisplay();
	        }
	    };
  
	    @Override
	    protected Dialog onCreateDialog(int id) 
	    {
	    	Dialog rdialog = null;
	        switch (id) 
	        {
	        case DATE_DIALOG_ID:
	        	// showDialog builds each dialog once with the current values; onPrepareDialog
	        	// refreshes them on every later showing.
	        	rdialog=new DatePickerDialog(this,mDateSetListener,mYear,mMonth,mDay);
	    	    break;
	        case TIME_DIALOG_ID:
	        	// The final true selects 24-hour mode, matching the HH:mm format.
	        	rdialog=new TimePickerDialog(this,mTimeSetListener,mHour,mMinute,true);
	        	break;
	        default:
	        }
	        return rdialog;
	    }

	    @Override
	    protected void onPrepareDialog(int id, Dialog dialog) 
	    {
	        switch (id) 
	        {
	        case DATE_DIALOG_ID:
	            ((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
	            break;
	        case TIME_DIALOG_ID:
                ((TimePickerDialog) dialog).updateTime(mHour, mMinute);
                break;
	        default:
	            break;
	        }
	    }
 
	    /**
	     * Each field takes a fresh Calendar set to now and overwrites only the chosen parts, so
	     * the date text keeps nothing of the time and the time text keeps nothing of the date.
	     */
	    private void updateDisplay() 
	    {
	    	Calendar cal = Calendar.getInstance();
	    	cal.set(Calendar.MONTH, mMonth);
	    	cal.set(Calendar.YEAR, mYear);
	    	cal.set(Calendar.DAY_OF_MONTH, mDay);
	        mDateDisplay.setText(sdf.format(cal.getTime()));

	    	Calendar cal2 = Calendar.getInstance();
	    	cal2.set(Calendar.HOUR_OF_DAY, mHour);
	    	cal2.set(Calendar.MINUTE, mMinute);
	        mTimeDisplay.setText(sdf_h.format(cal2.getTime()));
	    }  
}
