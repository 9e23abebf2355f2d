/*
 * Creates and upgrades the app's SQLite database, named torrovia, at schema version 12. onCreate
 * builds four tables: t_parametri holds settings in TEXT columns, and t_risultati holds readings
 * with required integer data and ora plus the sending columns dt_invio and fl_invio. The other two
 * are t_insulina and t_glucometri. onUpgrade brings older databases toward the same shape by
 * adding columns and t_glucometri in grouped steps, each caught on its own.
 */
package it.torrovia.lite.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.MessageFormat;

public class DatabaseHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper run onUpgrade on installed databases the next
	 * time they are opened, while new installs only run onCreate.
	 */
	private static final int DB_VERSION = 12;
	private static final String DB_NAME = "torrovia";
	
	
	
  public DatabaseHelper(final Context context) {
	  
    super(context, DB_NAME, null, DB_VERSION);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onCreate(final SQLiteDatabase db) {
	  // MessageFormat fills each {n} with the n-th argument after the pattern, so the names below
	  // must stay in placeholder order: {0} is the table, {1} is _id, and {2} to {31} are the
	  // thirty settings columns. Adding a column needs both a new placeholder and a new name.
	  db.execSQL(MessageFormat.format(
      " CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
      "{2} TEXT ," +
      "{3} TEXT , " +
      "{4} TEXT ," +
      "{5} TEXT , " +
      "{6} TEXT ," +
      "{7} TEXT , " +
      "{8} TEXT ," +
      "{9} TEXT , " +
      "{10} TEXT ," +
      "{11} TEXT , " +
      "{12} TEXT ," +
      "{13} TEXT , " +
      "{14} TEXT ," +
      "{15} TEXT , " +
      "{16} TEXT, " +
      "{17} TEXT, "+
      "{18} TEXT, "+
      "{19} TEXT, "+
      "{20} TEXT, "+
      "{21} TEXT , "+
      "{22} TEXT, "+
      "{23} TEXT , " +
      "{24} TEXT , " +
      "{25} TEXT, "+
      "{26} TEXT , " +
      "{27} TEXT, "+
      "{28} TEXT , " +
      "{29} TEXT, "+
      "{30} TEXT , " +
      "{31} TEXT) " ,
      
      "t_parametri",
      "_id",
      "cognome",
      "nome",
      "data_nascita",
      "sesso",
      "mail_medico",
      "um_glicemia",
      "um_carboidrati",
      "livello_basso",
      "livello_alto",
      "digiuno",
      "mattino",
      "primo_pomeriggio",
      "tardo_pomeriggio",
      "sera",
      "notte",
      "chetoni",
      "insulina",
      "meter",
      "web_server",
      "PID",
      "barcode_areo",
      "areo_nfc_bt",
      "noareo_bt_btle", 
      "periodocustoms1",
      "periodocustoms2",
      "periodocustoms3",
      "periodocustoms4",
      "shealth",
      "web_server_auto",
      "show_delete"      ));
	  
	  // Here {18} is dt_cancel, {19} is dt_invio with default 0 and {20} is fl_invio with default
	  // 'N'. The same columns are added by onUpgrade, so both places must agree when either one
	  // changes.
	  db.execSQL(MessageFormat.format(
		      " CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
		      "{2} INTEGER NOT NULL," +
		      "{3} INTEGER NOT NULL, " +
		      "{4} TEXT ," +
		      "{5} TEXT , " +
		      "{6} TEXT ," +
		      "{7} TEXT , " +
		      "{8} TEXT ," +
		      "{9} TEXT , " +
		      "{10} TEXT, " +
		      "{11} TEXT, " +
		      "{12} TEXT, "+
		      "{13} TEXT , " +
		      "{14} TEXT , " +
		      "{15} TEXT , " +
		      "{16} TEXT , " +
		      "{17} TEXT, " +
		      "{18} TEXT , "+
		      "{19} INTEGER NOT NULL DEFAULT 0, "+
		      "{20} TEXT NOT NULL DEFAULT 'N') " ,
		      
		      "t_risultati",
		      "_id",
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
		      "origine",
		      "analisi",
		      "dt_cancel",
		      "dt_invio",
		      "fl_invio"
		      )); 
	  
	 
	  
	  // Table of insulin descriptions, where every row needs a desc_insulina value.
	  db.execSQL(MessageFormat.format(
		      " CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
		      "{2} TEXT NOT NULL)" ,
		     
		      
		      "t_insulina",
		      "_id",
		      "desc_insulina"));
	  	      
	  
	  // One row per meter serial; last_dw_index and last_dw_index_ket are required integers, so
	  // inserts must supply both.
	  db.execSQL(MessageFormat.format(
		      " CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
		      "{2} TEXT  , " +
		      "{3} TEXT  ," +
		      "{4} TEXT , " +
		      "{5} TEXT , " +
		      "{6} INTEGER NOT NULL, " +
		      "{7} INTEGER NOT NULL)"  ,
		      
		      "t_glucometri",
		      "_id",
		      "serial",
		      "data",
		      "ora",
		      "risultato",
		      "last_dw_index",
		      "last_dw_index_ket"
		      ));
    }
  
  

  /**
   * {@inheritDoc}
   */
  @Override
  public void onUpgrade(final SQLiteDatabase db,final  int oldVersion,final  int newVersion) 
  {
	  // every step is attempted regardless of the old version; a failure means the column or table already exists
	  {
		  // Logs the old version under the DBVER tag.
		  Log.d("DBVER", "ECCOLOOOOOOOO"+Integer.toString(oldVersion));
		  try
		  {
			  // SQLite rejects ADD COLUMN for a column that already exists. The first failing
			  // statement skips the rest of its try block, so the columns in one block are treated
			  // as all present or all absent.
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_risultati", "aeroC"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_risultati", "aeroF"));
		  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_risultati", "aeroFB"));
		  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_risultati", "aeroEX"));
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "noareo_bt_btle"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "barcode_areo"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "areo_nfc_bt"));
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "shealth"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "web_server_auto"));
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "periodocustoms1"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "periodocustoms2"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "periodocustoms3"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "periodocustoms4"));
			  // These UPDATEs run only when all four ALTERs above succeed, so values already
			  // stored in those columns are not reset to '24:00' on later upgrades.
			  db.execSQL("UPDATE t_parametri SET periodocustoms1='24:00'");
			  db.execSQL("UPDATE t_parametri SET periodocustoms2='24:00'");
			  db.execSQL("UPDATE t_parametri SET periodocustoms3='24:00'");
			  db.execSQL("UPDATE t_parametri SET periodocustoms4='24:00'");
			  
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_risultati", "dt_cancel"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1} TEXT","t_parametri", "show_delete"));
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  // SQLite allows adding a NOT NULL column only with a non-null default, which
			  // existing rows then take: 'N' for fl_invio and 0 for dt_invio.
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN {1}  TEXT NOT NULL DEFAULT 'N'","t_risultati","fl_invio"));
			  db.execSQL(MessageFormat.format("ALTER TABLE {0} ADD COLUMN  {1} INTEGER NOT NULL DEFAULT 0","t_risultati","dt_invio"));
			  
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  try
		  {
			  // Without IF NOT EXISTS this CREATE fails when the table is already there, and the
			  // catch below treats that as done.
			  db.execSQL(MessageFormat.format(" CREATE TABLE {0} ({1} INTEGER PRIMARY KEY AUTOINCREMENT, " +
					      "{2} TEXT  , " +
					      "{3} TEXT  ," +
					      "{4} TEXT , " +
					      "{5} TEXT , " +
					      "{6} INTEGER NOT NULL, " +
					      "{7} INTEGER NOT NULL)"  ,
					      
					      "t_glucometri",
					      "_id",
					      "serial",
					      "data",
					      "ora",
					      "risultato",
					      "last_dw_index",
					      "last_dw_index_ket"));
		  }
		  catch (Exception e)
		  {
			  Log.d("DBVER", "c'è di già");
		  }
		  
	  }
  }
}
