/*
 * Collects static helpers: time gaps between Calendars, trimming or re-houring a Date, playing a
 * sound on the alarm stream, copying the SQLite file named "torrovia" in from a path or out to
 * external storage with a share chooser, and mapping a time to a named period of the day. The
 * period mapping has two forms: getPeriod compares caller-supplied start-time strings, while
 * getperiodforDiario reads start hours from the first row of t_parametri and the period count from
 * the SharedPreferences key MAXPERI. No fields are kept, so calls share no state and may come in
 * any order.
 */
package it.torrovia.utility;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import it.torrovia.lite.db.DatabaseHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Utility {

	
	/**
	 * Returns the range current_time falls in using String.compareTo, so the order is
	 * lexicographic; it matches clock order only when all arguments share one zero-padded form,
	 * e.g. "09:05" sorts before "12:00" while "9:05" sorts after it. The four daytime ranges run
	 * from mattino up to notte without wrapping; anything outside them becomes "notte" unless it
	 * also lies in [digiuno, notte) and before mattino, which gives "digiuno".
	 */
	public static String getPeriod (String current_time, String digiuno, String mattino, String primo_pomeriggio, String tardo_pomeriggio, String sera, String notte) 
	{
		// Returned unchanged only if the fifth branch is entered but its inner test fails, i.e.
		// the time is at or after mattino yet outside every daytime range, which needs starts
		// given out of order.
		String currentPeriod="";

		if ((current_time.compareTo(mattino)>=0) && (current_time.compareTo(primo_pomeriggio)<0))
		{
			currentPeriod="mattino";
		}
		else if ((current_time.compareTo(primo_pomeriggio)>=0) && (current_time.compareTo(tardo_pomeriggio)<0))
		{
			currentPeriod="primo_pomeriggio";			
		}
		else if ((current_time.compareTo(tardo_pomeriggio)>=0) && (current_time.compareTo(sera)<0))
		{
			currentPeriod="tardo_pomeriggio";
		}
		else if ((current_time.compareTo(sera)>=0) && (current_time.compareTo(notte)<0))
		{
			currentPeriod="sera";						
		}
		else if ((current_time.compareTo(notte)<0) && (current_time.compareTo(digiuno)>=0))
		{
			if ((current_time.compareTo(digiuno)>=0) && ((current_time.compareTo(mattino)<0)))
			{
				currentPeriod="digiuno";		
			}
		}
		else
		{
			currentPeriod="notte";
		}
		return currentPeriod;

}
	
	/**
	 * Returns whole minutes between the two instants in either order: the absolute millisecond gap
	 * is truncated, so 90 s gives 1 and 59 s gives 0.
	 */
	public static long minutesBetween(Calendar startDate, Calendar endDate) {
		  long millis_end=endDate.getTimeInMillis();
		  long millis_start=startDate.getTimeInMillis();
		  
		  long diff=TimeUnit.MILLISECONDS.toMinutes(Math.abs(millis_end-millis_start));

		  return diff;
	}
	
/**
 * Same absolute, truncating rule at hour scale: a gap of 1 h 59 min gives 1.
 */
public static long hourBetween(Calendar startDate, Calendar endDate) {
		  long millis_end=endDate.getTimeInMillis();
		  long millis_start=startDate.getTimeInMillis();
		  long diff=TimeUnit.MILLISECONDS.toHours(Math.abs(millis_end-millis_start));
		  return diff;
	}

/**
 * Counts whole 24-hour spans, not calendar days crossed: 23:00 to 01:00 the next day is 2 h and
 * gives 0.
 */
public static long daysBetween(Calendar startDate, Calendar endDate) {
	  long millis_end=endDate.getTimeInMillis();
	  long millis_start=startDate.getTimeInMillis();
	  long diff=TimeUnit.MILLISECONDS.toDays(Math.abs(millis_end-millis_start));	 
	  return diff; 
}

/**
 * Returns a new Date for the same day at 00:00:00.000 in the default time zone; the argument
 * itself is not changed.
 */
public static Date Datetrim(Date dataints)
{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(dataints);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();	
}

/**
 * Takes the day from dataints and only the hour from timeint; minutes, seconds and milliseconds
 * are zeroed rather than copied, so a day at 15:45 combined with a time of 08:30 yields that day
 * at 08:00.
 */
public static Date DatesetHour(Date dataints, Date timeint)
{
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTime(dataints);
		Calendar cal2 = Calendar.getInstance();
		cal2.clear();
		cal2.setTime(timeint);
		cal.set(Calendar.HOUR_OF_DAY, cal2.get(Calendar.HOUR_OF_DAY));
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();	
}

/**
 * Plays the sound on the alarm stream. A sound that can't be played (none chosen, or unreadable)
 * is skipped, so what the caller does after it, such as a toast or a wake-lock release, still
 * follows.
 */
public static void playOnAlarmStream(Context context, MediaPlayer player, Uri sound) {
	  // The stream type is set before prepare because MediaPlayer only applies it at preparation;
	  // prepare is synchronous, so this call blocks while the source loads. player must be idle
	  // (new or reset), otherwise setDataSource throws IllegalStateException, which the catch also
	  // swallows.
	  try {
		  player.setDataSource(context, sound);
		  player.setAudioStreamType(AudioManager.STREAM_ALARM);
		  player.prepare();
		  player.start();
	  } catch (Exception e) {
	  }
}

/**
 * Replaces the app's database file "torrovia" byte for byte with inFileName. Opening the output
 * stream truncates the old file first, so a copy that fails midway can leave it partial. Failures
 * only show a toast.
 */
public static void importDB(Context ctx, String inFileName) 
{
 
    try 
    {
       // getDatabasePath only builds the path for the name; it neither opens nor creates the
       // database, so the target file need not exist yet.
       File dbFile = new File(inFileName);
       File dbOld = ctx.getDatabasePath("torrovia");

       // sovrascrive il database dell'app con il file scelto
       try (FileChannel src = new FileInputStream(dbFile).getChannel();
            FileChannel dst = new FileOutputStream(dbOld).getChannel())
       {
          // Copies from position 0 for the length the source reports now; an empty input gives
          // size 0 and leaves an empty database file.
          dst.transferFrom(src, 0, src.size());
       }

       // Reached only after try-with-resources has closed both channels, so the success toast
       // follows a finished copy.
       Toast.makeText(ctx.getApplicationContext(), "Import Successful!", Toast.LENGTH_SHORT).show();
       
    } 
    catch (Exception e) 
    {
       // Any failure lands here, such as a missing inFileName; getMessage() is appended directly,
       // so a null message shows as "Import Failed!null".
       Toast.makeText(ctx.getApplicationContext(), "Import Failed!" + e.getMessage(), Toast.LENGTH_LONG).show();
     }
    
   
}

/**
 * Copies the database to backupdb/database_copy.dbglu under a .torrovia folder on external
 * storage, overwriting any earlier copy, then offers it through a share chooser. When storage is
 * not mounted nothing happens and no toast is shown.
 */
public static void exportDB(Context ctx) 
{	 
    try 
    {
       // A read-only mount (MEDIA_MOUNTED_READ_ONLY) also fails this test, so the method returns
       // silently then.
       if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
       {
          File sd = Environment.getExternalStorageDirectory();

         
          // The leading dot hides the folder in listings that follow the Unix dot-file convention.
          File appFolder = new File(sd, ".torrovia");
          // The result of mkdirs is not checked; if the folder can't be made, opening the output
          // stream below throws and the catch shows the failure toast.
          if (!appFolder.exists())
          {
                  appFolder.mkdirs();
          }
          File dbOld = ctx.getDatabasePath("torrovia");
          
          // Concatenation uses the File's path, giving <external root>/.torrovia/backupdb; mkdirs
          // on an existing folder just returns false.
          String secondFolder = appFolder + File.separator + "backupdb";
          new File(secondFolder).mkdirs(); 
          
          File dbNew = new File(secondFolder, "database_copy.dbglu");
     	  
          // Reads the database file directly; if it doesn't exist yet, FileInputStream throws into
          // the catch.
          try (FileChannel src = new FileInputStream(dbOld).getChannel();
               FileChannel dst = new FileOutputStream(dbNew).getChannel())
          {
             dst.transferFrom(src, 0, src.size());
          }
          
          // Shown before the share intent is built, so a later throw from getUriForFile or
          // startActivity adds a "Backup Failed!" toast after this one even though the copy on
          // disk is complete.
          Toast.makeText(ctx.getApplicationContext(), "Backup Successful!", Toast.LENGTH_SHORT).show();
   
          // SEND_MULTIPLE reads EXTRA_STREAM as a list of Uris, which is why the single file is
          // wrapped in an ArrayList below.
          Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE); 

	      sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] {  });

	      sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Torrovia Lite Backup");
	      sendIntent.setType("text/html");
	      ArrayList<Uri> uris = new ArrayList<Uri>();
	      // The authority must match a FileProvider declared in the manifest whose paths include
	      // the backupdb folder; otherwise getUriForFile throws IllegalArgumentException and the
	      // catch reports failure.
	      uris.add(FileProvider.getUriForFile(ctx.getApplicationContext(), "it.torrovia.lite.provider", dbNew));
			
	      sendIntent.putExtra(Intent.EXTRA_STREAM, uris);
	      // The chooser is started with no FLAG_ACTIVITY_NEW_TASK, so ctx needs to be an Activity;
	      // a start from another Context without that flag can throw, ending in the failure toast.
	      ctx.startActivity(Intent.createChooser(sendIntent, "Send mail client :"));
	
       }
    } catch (Exception e) 
       {
          Toast.makeText(ctx.getApplicationContext(), "Backup Failed! " + e.getMessage(), Toast.LENGTH_LONG).show();
          
       }
    
   
}


/**
 * Maps the hour of timestamp to a period name. Periods form a ring: each runs from its own start
 * hour up to the next one's, and the last runs up to digiuno. MAXPERI defaults to 6, so a missing
 * key acts as six periods; values outside 6 to 10 skip every branch and give "digiuno".
 */
public static String getperiodforDiario(long timestamp,long id,SharedPreferences shared,Context ctx){

	String Stringtime = "";
	// Uses the default time zone; the long is boxed and DateFormat formats a Number as epoch
	// milliseconds.
	SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
	Stringtime=sdf.format(timestamp);
	
	DatabaseHelper dbHelper = new DatabaseHelper(ctx);                 
    SQLiteDatabase periodDB = dbHelper.getReadableDatabase();
	Cursor Cursorhour = periodDB.rawQuery("select * from t_parametri", null);
	// Only the first row is read; on an empty table moveToNext returns false and the getString
	// calls below throw.
	Cursorhour.moveToNext();

	// substring(0, 2) takes the first two characters as the hour, so each value must start with a
	// two-digit hour: "07:30" gives 7, while "7:30" gives "7:" and parseInt throws
	// NumberFormatException. All ten columns are parsed whatever MAXPERI is, so unused custom
	// columns need such a value too.
	int digiunoH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("digiuno")).substring(0, 2));
	int mattinoH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("mattino")).substring(0, 2));
	int primo_pomeriggioH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("primo_pomeriggio")).substring(0, 2));
	int tardo_pomeriggioH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("tardo_pomeriggio")).substring(0, 2));
	int seraH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("sera")).substring(0, 2));
	int notteH=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("notte")).substring(0, 2));
	int primoCustom=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("periodocustoms1")).substring(0, 2));
	int secondoCustom=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("periodocustoms2")).substring(0, 2));
	int terzoCustom=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("periodocustoms3")).substring(0, 2));
	int quartoCustom=Integer.parseInt(Cursorhour.getString(Cursorhour.getColumnIndex("periodocustoms4")).substring(0, 2));
	
	// Only hours are compared from here on: 07:59 with mattino starting at 08 still falls in the
	// period before mattino.
	int time = Integer.parseInt(Stringtime.substring(0, 2));
	String currentPeriod="";

	
	// Every value needed is already in local ints, so cursor, database and helper are closed
	// before any comparison.
	Cursorhour.close();
	periodDB.close();
	dbHelper.close();
	
	// se l'ora d'inizio supera quella del periodo successivo, la fascia scavalca la mezzanotte
	if(shared.getInt("MAXPERI", 6)==6)
	{	// 6 periodi
	// Six periods: digiuno, mattino, primo_pomeriggio, tardo_pomeriggio, sera, notte, then back to
	// digiuno. With starts 5, 7, 12, 16, 19, 22, hour 6 is digiuno and hour 13 primo_pomeriggio;
	// for notte, 22 > 5 so hours 22, 23 and 0 to 4 match the wrapped test.
	if(digiunoH>mattinoH)
	{
	 if( (time>=digiunoH) || (time<mattinoH) )
	 {
		currentPeriod="digiuno";	
		return currentPeriod;
	}
	}
	else
		{
		if( (time>=digiunoH) && (time<mattinoH) )
		{
			currentPeriod="digiuno";	
			return currentPeriod;
		}
	}
	
	
	// When two consecutive start hours are equal, neither test can pass (time >= h and time < h),
	// so that period is never returned.
	if(mattinoH>primo_pomeriggioH)
	{
		if ( (time>=mattinoH) || (time<primo_pomeriggioH) )
		{ 
			currentPeriod="mattino";	
			return currentPeriod;
		}
	}
	else
	{
	if ( (time>=mattinoH) && (time<primo_pomeriggioH) )
	{
		currentPeriod="mattino";	
		return currentPeriod;
	}
	}
	
	
	if(primo_pomeriggioH>tardo_pomeriggioH)
	{
		if ( (time>=primo_pomeriggioH) || (time<tardo_pomeriggioH) )
		{
			currentPeriod="primo_pomeriggio";	
			return currentPeriod;
		}
	}
	else
	{
	if ( (time>=primo_pomeriggioH) && (time<tardo_pomeriggioH) )
	{
		currentPeriod="primo_pomeriggio";	
		return currentPeriod;
	}
	}
	
	
	if(tardo_pomeriggioH>seraH)
	{
		if ( (time>=tardo_pomeriggioH) || (time<seraH) )
		{
			currentPeriod="tardo_pomeriggio";	
			return currentPeriod;
		}
	}
	else
	{
	if ( (time>=tardo_pomeriggioH) && (time<seraH) )
	{
		currentPeriod="tardo_pomeriggio";	
		return currentPeriod;

	}
	}
	
	
	if(seraH>notteH)
	{
		if ( (time>=seraH) || (time<notteH) )
		{
			currentPeriod="sera";	
			return currentPeriod;
		}
	}
	else
	{
	if ( (time>=seraH) && (time<notteH) )
	{
		currentPeriod="sera";	
		return currentPeriod;

	}
	}
	

	// notte ends at digiunoH only here; in the branches for 7 to 10 periods it ends at primoCustom
	// and the last custom period carries the wrap to digiuno.
	if(notteH>digiunoH)
	{
		if ( (time>=notteH) || (time<digiunoH) )
		{
			currentPeriod="notte";	
			return currentPeriod;
		}
	}
	else
	{
	if ( (time>=notteH) && (time<digiunoH) )
	{
		currentPeriod="notte";	
		return currentPeriod;
	}
	}
	
}
	// 7 periodi
else if(shared.getInt("MAXPERI", 6)==7)
	{
		// Seven periods: the first five tests repeat, then periodocustoms1 sits between notte and
		// digiuno. With notte 22, custom1 2 and digiuno 5: 22 > 2 so notte covers 22, 23, 0, 1,
		// and custom1 covers 2 to 4.
		if(digiunoH>mattinoH)
		{
		 if( (time>=digiunoH) || (time<mattinoH) )
		 {
			currentPeriod="digiuno";	
			return currentPeriod;
		}
		}
		else
		{
			if( (time>=digiunoH) && (time<mattinoH) )
			{
				currentPeriod="digiuno";	
				return currentPeriod;
			}
		}
		
		
		if(mattinoH>primo_pomeriggioH)
		{
			if ( (time>=mattinoH) || (time<primo_pomeriggioH) )
			{ 
				currentPeriod="mattino";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=mattinoH) && (time<primo_pomeriggioH) )
			{
				currentPeriod="mattino";	
				return currentPeriod;

			}
		}
		
		
		if(primo_pomeriggioH>tardo_pomeriggioH)
		{
			if ( (time>=primo_pomeriggioH) || (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primo_pomeriggioH) && (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(tardo_pomeriggioH>seraH)
		{
			if ( (time>=tardo_pomeriggioH) || (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=tardo_pomeriggioH) && (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(seraH>notteH)
		{
			if ( (time>=seraH) || (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=seraH) && (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;

			}
		}
		

		if(notteH>primoCustom)
		{
			if ( (time>=notteH) || (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=notteH) && (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		
		if(primoCustom>digiunoH)
		{
			if ( (time>=primoCustom) || (time<digiunoH) )
			{
				currentPeriod="periodocustoms1";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primoCustom) && (time<digiunoH) )
			{
				currentPeriod="periodocustoms1";	
				return currentPeriod;
			}
		}
		
	}
	
	
	
	// 8 periodi
	
	else if(shared.getInt("MAXPERI", 6)==8)
	{
		// Eight periods: custom1 now ends at custom2, and custom2 closes the ring at digiuno.
		if(digiunoH>mattinoH)
		{
		 if( (time>=digiunoH) || (time<mattinoH) )
		 {
			currentPeriod="digiuno";	
			return currentPeriod;
		}
		}
		else
		{
			if( (time>=digiunoH) && (time<mattinoH) )
			{
				currentPeriod="digiuno";	
				return currentPeriod;
			}
		}
		
		
		if(mattinoH>primo_pomeriggioH)
		{
			if ( (time>=mattinoH) || (time<primo_pomeriggioH) )
			{ 
				currentPeriod="mattino";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=mattinoH) && (time<primo_pomeriggioH) )
			{
				currentPeriod="mattino";	
				return currentPeriod;

			}
		}
		
		
		if(primo_pomeriggioH>tardo_pomeriggioH)
		{
			if ( (time>=primo_pomeriggioH) || (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primo_pomeriggioH) && (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(tardo_pomeriggioH>seraH)
		{
			if ( (time>=tardo_pomeriggioH) || (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=tardo_pomeriggioH) && (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(seraH>notteH)
		{
			if ( (time>=seraH) || (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=seraH) && (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;

			}
		}
		

		if(notteH>primoCustom)
		{
			if ( (time>=notteH) || (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=notteH) && (time<primoCustom) )
			{
				currentPeriod="notte";		
				return currentPeriod;
			}
		}
		
		
		if(primoCustom>secondoCustom)
		{
			if ( (time>=primoCustom) || (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primoCustom) && (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";		
				return currentPeriod;
			}
		}
		
		if(secondoCustom>digiunoH)
		{
			if ( (time>=secondoCustom) || (time<digiunoH) )
			{
				currentPeriod="periodocustoms2";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=secondoCustom) && (time<digiunoH) )
			{
				currentPeriod="periodocustoms2";	
				return currentPeriod;
			}
		}
		
	}
	
	
	
	
	else if(shared.getInt("MAXPERI", 6)==9)// 9 periodi
	{
		// Nine periods add periodocustoms3 after custom2; terzoCustom then ends at digiuno.
		if(digiunoH>mattinoH)
		{
		 if( (time>=digiunoH) || (time<mattinoH) )
		 {
			currentPeriod="digiuno";	
			return currentPeriod;
		}
		}
		else
		{
			if( (time>=digiunoH) && (time<mattinoH) )
			{
				currentPeriod="digiuno";	
				return currentPeriod;
			}
		}
		
		
		if(mattinoH>primo_pomeriggioH)
		{
			if ( (time>=mattinoH) || (time<primo_pomeriggioH) )
			{ 
				currentPeriod="mattino";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=mattinoH) && (time<primo_pomeriggioH) )
			{
				currentPeriod="mattino";	
				return currentPeriod;

			}
		}
		
		
		if(primo_pomeriggioH>tardo_pomeriggioH)
		{
			if ( (time>=primo_pomeriggioH) || (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primo_pomeriggioH) && (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(tardo_pomeriggioH>seraH)
		{
			if ( (time>=tardo_pomeriggioH) || (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=tardo_pomeriggioH) && (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(seraH>notteH)
		{
			if ( (time>=seraH) || (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=seraH) && (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;

			}
		}
		

		if(notteH>primoCustom)
		{
			if ( (time>=notteH) || (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=notteH) && (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		
		
		if(primoCustom>secondoCustom)
		{
			if ( (time>=primoCustom) || (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primoCustom) && (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";	
				return currentPeriod;
			}
		}
		
		
		if(secondoCustom>terzoCustom)
		{
			if ( (time>=secondoCustom) || (time<terzoCustom) )
			{
				currentPeriod="periodocustoms2";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=secondoCustom) && (time<terzoCustom) )
			{
				currentPeriod="periodocustoms2";	
				return currentPeriod;
			}
		}
		
		
		if(terzoCustom>digiunoH)
		{
			if ( (time>=terzoCustom) || (time<digiunoH) )
			{
				currentPeriod="periodocustoms3";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=terzoCustom) && (time<digiunoH) )
			{
				currentPeriod="periodocustoms3";	
				return currentPeriod;

			}
		}
		
	}
	
	
	else if(shared.getInt("MAXPERI", 6)==10)// 10 periodi
	{
		// Ten periods use all four custom columns in order, the fourth one ending at digiuno.
		if(digiunoH>mattinoH)
		{
		 if( (time>=digiunoH) || (time<mattinoH) )
		 {
			currentPeriod="digiuno";	
			return currentPeriod;
		}
		}
		else
		{
			if( (time>=digiunoH) && (time<mattinoH) )
			{
				currentPeriod="digiuno";	
				return currentPeriod;
			}
		}
		
		
		if(mattinoH>primo_pomeriggioH)
		{
			if ( (time>=mattinoH) || (time<primo_pomeriggioH) )
			{ 
				currentPeriod="mattino";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=mattinoH) && (time<primo_pomeriggioH) )
			{
				currentPeriod="mattino";	
				return currentPeriod;

			}
		}
		
		
		if(primo_pomeriggioH>tardo_pomeriggioH)
		{
			if ( (time>=primo_pomeriggioH) || (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=primo_pomeriggioH) && (time<tardo_pomeriggioH) )
			{
				currentPeriod="primo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(tardo_pomeriggioH>seraH)
		{
			if ( (time>=tardo_pomeriggioH) || (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=tardo_pomeriggioH) && (time<seraH) )
			{
				currentPeriod="tardo_pomeriggio";	
				return currentPeriod;

			}
		}
		
		
		if(seraH>notteH)
		{
			if ( (time>=seraH) || (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=seraH) && (time<notteH) )
			{
				currentPeriod="sera";	
				return currentPeriod;

			}
		}
		

		if(notteH>primoCustom)
		{
			if ( (time>=notteH) || (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=notteH) && (time<primoCustom) )
			{
				currentPeriod="notte";	
				return currentPeriod;
			}
		}
		if(primoCustom>secondoCustom)
		{
			if ( (time>=primoCustom) || (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";		
				return currentPeriod;
				
			}
		}
		else
		{
			if ( (time>=primoCustom) && (time<secondoCustom) )
			{
				currentPeriod="periodocustoms1";		
				return currentPeriod;
			}
		}
		
		if(secondoCustom>terzoCustom)
		{
			if ( (time>=secondoCustom) || (time<terzoCustom) )
			{
				currentPeriod="periodocustoms2";		
				return currentPeriod;

			}
		}
		else
		{
			if ( (time>=secondoCustom) && (time<terzoCustom) )
			{
				currentPeriod="periodocustoms2";		
				return currentPeriod;
			}
		}
		
		if(terzoCustom>quartoCustom)
		{
			if ( (time>=terzoCustom) || (time<quartoCustom) )
			{
				currentPeriod="periodocustoms3";		
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=terzoCustom) && (time<quartoCustom) )
			{
				currentPeriod="periodocustoms3";		
				return currentPeriod;
			}
		}
		
		// Last test of the ring; if the ten start hours are not in circular order, some hours
		// match no test and reach the default below.
		if(quartoCustom>digiunoH)
		{
			if ( (time>=quartoCustom) || (time<digiunoH) )
			{
				currentPeriod="periodocustoms4";		
				return currentPeriod;
			}
		}
		else
		{
			if ( (time>=quartoCustom) && (time<digiunoH) )
			{
				currentPeriod="periodocustoms4";		
				return currentPeriod;
							}
		}
		
	}
	// Reached for MAXPERI outside 6 to 10 or when no test matched; the assignment expression
	// itself yields "digiuno".
	return (currentPeriod="digiuno");
}




}
