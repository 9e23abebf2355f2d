/*
 * Hosts four tabs and handles two kinds of incoming intents: ".dbglu" database files opened with a
 * VIEW intent, and NFC tags read from glucose meters. onCreate builds the tabs, reads the settings
 * row of t_parametri and passes the launch intent to the importer, and onResume turns on
 * foreground NFC dispatch so tags arrive in onNewIntent. For a tag read while the receive tab is
 * selected, onNewIntent loads the meter settings and starts a worker thread that either asks to
 * pair the meter's barcode or downloads its readings through NFCdriver. The driver calls back into
 * this class, which forwards each value to the receive tab's activity and tracks the last
 * downloaded indexes in cris and crisKet. The NFCinprogress flag, the wake lock and the wait
 * spinner are shared by the UI thread, the worker thread and the pairing dialog, and each of them
 * takes part in ending a read.
 */
package it.torrovia.lite;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.TabActivity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import dmax.dialog.SpotsDialog;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.utility.SHealthManager;
import it.torrovia.utility.Utility;
import it.zcs.nfc.NFCdriver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TabMenuActivity extends TabActivity implements NFCdriver.MeterDelegate{
    /**
     * Tab indexes follow the order of the addTab calls in onCreate; onCreate and _checkDb address
     * tabs by index.
     */
    TabHost tabHost;
    Resources res;
    
    PowerManager powerManager;
    /**
     * Taken when an NFC read starts; release() lets it go 5 s later on the main thread.
     */
    PowerManager.WakeLock wakeLock;
    
    /**
     * Boxed flag written by the UI thread, the worker thread and the dialog listener; while true,
     * new tags are ignored.
     */
    Boolean NFCinprogress = false;
    
    // NFC ADAPTER
    NfcAdapter adapter;
    /**
     * Together with writeTagFilters this is passed to enableForegroundDispatch in onResume, so
     * tags reach onNewIntent of the running activity.
     */
    PendingIntent pendingIntent;
    IntentFilter[] writeTagFilters;
    
	// NFC MANAGER
    static NFCdriver driver;
    /**
     * Tag from the latest ACTION_TAG_DISCOVERED intent, read later by the worker thread.
     */
    Tag mytag; 
    /**
     * Barcode read from the meter, or "lost" when a newer ST card fails its readability check; the
     * dialog listener stores this value when the user confirms.
     */
    String bar = "";
    
	/**
	 * Start indexes for the glucose and ketone downloads. They are seeded from t_glucometri, moved
	 * forward by the LastIndexDownloadedCorrectly callbacks, and written back when the download
	 * ends.
	 */
	int cris=1;
	int crisKet=1;
	
	/**
	 * Glucose unit read in onCreate. An import whose unit differs from it is refused; while it is
	 * null, the check is skipped.
	 */
	String um_glice;
	/**
	 * Receive-tab activity looked up in onNewIntent. The save and progress callbacks dereference
	 * it, so it must be set before a download starts.
	 */
	RicezioneActivity activity;
	Context contextnfc;
	
	/**
	 * Replaced on each onCreate; _checkDb connects it when the shealth setting is "S".
	 */
	public static SHealthManager Smana;
	
	/**
	 * Created the first time _showSpinner runs, so it is null until the first read.
	 */
	public  SpotsDialog  waitSpinner;
	
	
    /**
     * Shared by the Yes and No buttons and by the cancel listener. Yes records the barcode in
     * barcode_areo, so the worker's indexOf check on the next scan of that meter finds it and goes
     * straight to download.
     */
    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    {
                        DatabaseHelper openHelper = new DatabaseHelper(TabMenuActivity.this);
                        SQLiteDatabase dbr = openHelper.getReadableDatabase();
                            Cursor cursor = dbr.rawQuery("select * from t_parametri", null);
                            // Expects the settings row to exist; the update below has no where
                            // clause and writes every t_parametri row.
                            cursor.moveToNext();
                            String baraero=cursor.getString(cursor.getColumnIndex("barcode_areo"));
                            // Appends the new barcode with an "@" separator, e.g. "A1@B2" and bar
                            // "C3" become "A1@B2@C3". The first barcode is stored alone.
                            String condizione=baraero==null ? bar : baraero+"@"+bar;
                            dbr.execSQL("update t_parametri set barcode_areo = ?", new Object[]{condizione});
                        dbr.close();
                        openHelper.close();
                    }
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
            }
            // Both buttons, and the prompt dismissed with Back, end here because the worker thread
            // returned right after showing the dialog, skipping its own release, spinner dismissal
            // and flag reset.
            release();
            NFCinprogress = false;
			waitSpinner.dismiss();
        }
    };
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}//OnDestroy
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen and CPU on while it is held.
		wakeLock = this.powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "My Lock");
        
        // Created before super.onCreate, so it exists before the first onResume calls _checkDb.
        Smana = new SHealthManager(getApplicationContext());
        
        super.onCreate(savedInstanceState);
        
        
        
		// Null on devices without NFC; onResume checks for that before enabling dispatch.
		adapter = NfcAdapter.getDefaultAdapter(this);
		// Create a PendingIntent object so the Android system can
		// populate it with the details of the tag when it is scanned.
		pendingIntent = PendingIntent.getActivity(this,0, new Intent(this,getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
		// Declare intent filters to handle the intents that the Android system fires for tag dispatch.
		IntentFilter tagDetected = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
		tagDetected.addCategory(Intent.CATEGORY_DEFAULT);
		// Only ACTION_TAG_DISCOVERED is filtered, which is the action onNewIntent checks before
		// reading a tag.
		writeTagFilters = new IntentFilter[] {tagDetected};
            
        setContentView(R.layout.tab);
        tabHost = getTabHost();
        res = getResources();
        
        // tab glicemia
        addTab(TorroviaLiteActivity.class, getString(R.string.tabGlicemia), R.drawable.tab_glicemia);
 
        // tab chetoni
        addTab(ChetoniActivity.class, getString(R.string.tabChetoni), R.drawable.tab_chetoni);

        // Resulting order: 0 glucose, 1 ketones, 2 receive, 3 settings. getChildAt(1) below and
        // the indexes in _checkDb depend on it.
        addTab(RicezioneActivity.class, getString(R.string.tabRicezione), R.drawable.tab_ricezione);

        addTab(ParamsActivity.class, getString(R.string.tabImpostazioni), R.drawable.tab_conf);
        
        // check parametri per caricare valori
        DatabaseHelper openHelper = new DatabaseHelper(TabMenuActivity.this);
        SQLiteDatabase dbr = openHelper.getReadableDatabase();
            Cursor cursor = dbr.rawQuery("select * from t_parametri", null);
            // With no settings row, um_glice stays null and the ketone tab keeps its default
            // visibility.
            if(cursor.moveToNext()){
            	um_glice= cursor.getString(cursor.getColumnIndex("um_glicemia"));
				if(cursor.getString(cursor.getColumnIndex("chetoni")).equals("S")){
					tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);;
				}else{
					tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
				}
            }
            cursor.close();
		dbr.close();
		openHelper.close();
		
		// Imports the file when the app was started by opening a ".dbglu" file.
		GetImportIntent(getIntent(),um_glice);
		
    }//onCreate
    
	/**
	 * Imports only ACTION_VIEW intents with a "file" or "content" URI whose name ends in ".dbglu".
	 * The file is copied to .torrovia/imported_glu.sqlite on external storage, and its settings
	 * row is checked against umAttuale before Utility.importDB runs. The copy is then deleted and
	 * the launcher activity restarted. Any exception shows an "Import Failed!" toast followed by
	 * the exception message.
	 */
	private void GetImportIntent(Intent intent,String umAttuale){
		String destFileName=null;
		FileOutputStream output=null;
		InputStream input=null;
		
		if(intent!=null && intent.getAction()!=null){
			Log.d("onNewIntent", "Ricevuto intent on create");
			
			if (intent.getAction().equals(Intent.ACTION_VIEW)) {
				try {
					// Read file from intent
					if (Intent.ACTION_VIEW.equals(intent.getAction())) {
						
						  input=null;
						  output=null;
						  destFileName=null;
						 
						Uri intentUri = intent.getData();
						// For "file" the name is the last path segment; for "content" it is the
						// provider's DISPLAY_NAME. Any other scheme returns without importing.
						String intentScheme = intentUri.getScheme();
						String theName = null;
						if (intentScheme.equals("file")) {
							List<String> segments = intentUri.getPathSegments();
							if (segments.size() > 0) {
								theName = segments.get(segments.size() - 1);
							}
						} else if (intentScheme.equals("content")) {
							Cursor cursor = getContentResolver().query(intentUri, new String[] {
									OpenableColumns.DISPLAY_NAME
							}, null, null, null);
							cursor.moveToFirst();
							int cIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
							if (cIndex >= 0) {
								theName = cursor.getString(cIndex);
							}
							cursor.close();
						} else {
							// Unknown scheme
							return;
						}
						
						// Check if valid file
						if (theName == null) { return; }
						// lastIndexOf takes the last dot: for "backup.2.dbglu" the extension is
						// ".dbglu". A name with no dot returns.
						int theExtensionDot = theName.lastIndexOf(".");
						if (theExtensionDot == -1) {
							return;
						}
						String theBaseName = theName.substring(0, theExtensionDot);
						String theExtension = theName.substring(theExtensionDot);
						
						// The comparison is case-sensitive, so ".DBGLU" is rejected.
						if (!theExtension.equals(".dbglu")) { return; }   
						
						// Create dest file
						File folder = Environment.getExternalStorageDirectory();
						File dir = new File(folder, ".torrovia");
						if (!dir.exists()) {
							dir.mkdirs();
						}
						// Fixed name, so each import overwrites the previous temporary copy.
						destFileName = new File(dir, "imported_glu.sqlite").getAbsolutePath();
						
						// Copy file from stream
						input = getContentResolver().openInputStream(intentUri);
						output = new FileOutputStream(destFileName);
						
						byte[] buffer = new byte[4096];
						int len;
						// Copies in 4096-byte chunks until read returns -1 at end of stream.
						while ((len = input.read(buffer)) > 0) {
							output.write(buffer, 0, len);
						}
						
						output.close();
						input.close();
						
						// importare file 
						SQLiteDatabase myFrDB = SQLiteDatabase.openDatabase(
                                destFileName, 
                                null, 
                                SQLiteDatabase.OPEN_READWRITE
                        );
						
						Cursor cursor = myFrDB.rawQuery("select * from t_parametri", null);
			            if(cursor.moveToNext()){
			            	Log.d("IMPORT",cursor.getString(cursor.getColumnIndex("um_glicemia")));
			            	
			            	// Unit mismatch: closes the database and shows the different-unit
			            	// toast without importing. A null current unit goes straight to the
			            	// import.
			            	if(umAttuale!=null && !cursor.getString(cursor.getColumnIndex("um_glicemia")).equals(umAttuale)){
			            		cursor.close();
			            		myFrDB.close();
			            		Toast.makeText(getApplicationContext(), getString(R.string.import_msg_diffUM), Toast.LENGTH_LONG).show();
			            		
			            	}else{
			            	cursor.close();
		            		myFrDB.close();
			            		
			            	Utility.importDB(getApplicationContext(),destFileName);
			            	}
			            }else{
			            	cursor.close();
			            	myFrDB.close();
			            }
						
						// The copy is deleted here and again in finally; deleting a file that is
						// already gone only returns false.
						if(destFileName!=null){
							File tempDobFile=new File(destFileName);
							tempDobFile.delete();
							}
						
						// Reached after every copy that did not throw, including a unit mismatch
						// or a file without a settings row.
						Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
						mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(mStartActivity);
						
					}
				}catch (Exception e) {
					Toast.makeText(getApplicationContext(), "Import Failed!" + e.getMessage(), Toast.LENGTH_LONG).show();
				}finally{
					//chiudo tutto
					if(input!=null){
						try{
						input.close();
						}catch(Exception e){;}
					}
					if(output!=null){
						try{
						output.close();
						}catch(Exception e){;}
					}
					
					if(destFileName!=null){
						File tempDobFile=new File(destFileName);
						tempDobFile.delete();
						}
				}
			}
		}
		
		return;
	}
    

    /**
     * Posts to the UI thread, so the worker thread and driver callbacks can call it. If the
     * spinner does not exist yet, the exception is swallowed and the text is dropped.
     */
    private void changeState(final String state){
		  runOnUiThread(new Runnable() {
				public void run() {
					try {
						  android.widget.TextView dialogMsg = (android.widget.TextView) waitSpinner.findViewById(R.id.title);
						  dialogMsg.setText(state);
					}catch (Exception e) {
						Log.d("", "");
					} 
				}
		  });
	  }
	
	/**
	 * Reuses a spinner that is showing and changes only its text; otherwise it builds a new one.
	 * It must run on the UI thread, and onNewIntent calls it from there.
	 */
	public void  _showSpinner(String title, String message){
		  try{
			  if (waitSpinner!=null && waitSpinner.isShowing()) {
				  changeState(message);
			  }else{
				  	waitSpinner = new SpotsDialog(this,R.style.Custom);
					waitSpinner.setMessage(message);
					waitSpinner.show();
			  }
		  } catch(Exception ex1) {
			  
		  }
	  }
    
    /**
     * The label string doubles as the tab tag, and onNewIntent uses that tag to find the selected
     * tab's activity.
     */
    private void addTab(Class activityClass, String tag, int background) {
      Intent intent = new Intent(this, activityClass);
     TabHost.TabSpec spec = tabHost.newTabSpec(tag );
     
     View tabIndicator = LayoutInflater.from(this).inflate(R.layout.tab_indicator, getTabWidget(), false);

      TextView title = (TextView) tabIndicator.findViewById(R.id.title);
      title.setText(tag);

      ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
      icon.setImageDrawable(res.getDrawable(background));

      spec.setIndicator(tabIndicator);
      spec.setContent(intent);
      tabHost.addTab(spec);
     }
    
    @Override
	protected void onResume() {
		if (adapter != null) {
			adapter.enableForegroundDispatch(this, pendingIntent, writeTagFilters, null); 
		}			
		super.onResume();
	    // Runs on every resume, so the settings checks and the health connection are repeated each
	    // time the activity returns.
	    _checkDb();

	} 
	
    @Override
    protected void onPause()
    {
      try{
      // waitSpinner is null until the first NFC read, hence the catch.
      waitSpinner.dismiss();
      }catch(Exception E){;}
      super.onPause();
    }//OnPause

    /**
     * VIEW intents go to the importer. Any other non-null action follows the NFC path, which reads
     * only ACTION_TAG_DISCOVERED.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if(intent.getAction()==null){
    		return;
    	}
    	
		Log.d("onNewIntent", "Ricevuto intent");
    	if (intent.getAction().equals(Intent.ACTION_VIEW)) {
    		GetImportIntent(intent,um_glice);
    	}else{
    	
    	// Only one tag is handled at a time. This flag, set below when a read starts, is cleared
    	// only by the worker thread after its 6 s pause, by the pairing dialog's listener, or by
    	// the catch at the end of this method.
    	if(NFCinprogress)return;
        // This helper is closed by the worker thread when it finishes or before the dialog return,
        // or here when no read starts or an exception is thrown.
        DatabaseHelper openHelper = new DatabaseHelper(TabMenuActivity.this);
        SQLiteDatabase dbr = openHelper.getReadableDatabase();
        
        try{
        	// NFC reads work only while the receive tab is selected. On any other tab the cast
        	// throws before the flag and the wake lock are taken.
        	String tabIdSelected=getTabHost().getCurrentTabTag();
    		 activity = (RicezioneActivity) getLocalActivityManager().getActivity(tabIdSelected);
		
		if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(intent.getAction())) {
			
			mytag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			
			driver = new NFCdriver();
		   	driver.delegate = this;
		   	// controllare se serve centralina aero  
			// prendere tutti i dati necessario per la sincronizzazione dalla tabella dei parametri 
		        Cursor cursor = dbr.rawQuery("select * from t_parametri", null);
		        // Assumes the settings row exists. A missing meter value throws on equals and ends
		        // in the catch below.
		        cursor.moveToNext();
				String um_glicemia=cursor.getString(cursor.getColumnIndex("um_glicemia"));
				String baraero=cursor.getString(cursor.getColumnIndex("barcode_areo"));
				String meter=cursor.getString(cursor.getColumnIndex("meter"));
				String areonfcbt=cursor.getString(cursor.getColumnIndex("areo_nfc_bt"));
				cursor.close();
				
				// Only these meter values with areo_nfc_bt "0" (or never set, read as "0" as in
				// RicezioneActivity) start a read. Any other setting leaves the tag unused.
				if((meter.equals("8") || meter.equals("9") || meter.equals("11") || meter.equals("13")) && (areonfcbt == null || areonfcbt.equals("0"))){
					NFCinprogress = true;
					wakeLock.acquire();
					_showSpinner(getString(R.string.please_wait), getString(R.string.downloading));
					changeState(getString(R.string.start_dowload));
					
				    // Everything from the barcode read to the index write-back runs on this
				    // thread, away from the UI thread.
				    Thread t = new Thread() {
				        public void run() {
				            this.setPriority(Thread.MAX_PRIORITY);
				            Looper.prepare();

				            // Newer ST tags have their own pairing read. The non-iOS variant is
				            // first checked for readability, and a failed check turns into bar
				            // "lost". Older tags use barcodePairing.
				            boolean isNewST = driver.isNewTagST(mytag);
				            boolean isNewSTiOS = driver.isNewTagSTiOS(mytag);
				            Boolean cardchecked = true;
				            if (isNewST){
				            	if(!isNewSTiOS){
				            		cardchecked = driver.checkIsReadable(mytag);
				            	}
				            	if(cardchecked){
				            		bar = driver.barcodePairingST(mytag);
				            	}
				            	else{
				        			bar = "lost";
				            	}	
				            }else{
								bar= driver.barcodePairing(mytag);
				            }
							
							contextnfc = getApplicationContext();
							if(!bar.equals("lost") && (!isNewST || cardchecked)){
										
								// Substring match on the "@"-joined list: with baraero "A1@B2" and
								// bar "B2", indexOf is 3, so the meter counts as paired and its
								// readings are downloaded.
								if (baraero==null || baraero.indexOf(bar.trim())==-1){
									//presentazione dialog conferma accoppiamento 
									final String confirm;
									// Each meter type has its own confirmation text, in which
									// "xxxxxx" is replaced by the barcode.
									if(meter.equals("8")){
										confirm=getString(R.string.confirm_nfc).replace("xxxxxx", bar);
									}else if(meter.equals("9")){
										confirm=getString(R.string.confirm_nfc2).replace("xxxxxx", bar);
									}else if(meter.equals("11")){
										confirm=getString(R.string.confirm_nfc3).replace("xxxxxx", bar);
									}else if(meter.equals("13")){
										confirm=getString(R.string.confirm_nfc4).replace("xxxxxx", bar);
									}else{
										confirm=getString(R.string.confirm_nfc);
									}
									// Dialogs must be built on the UI thread, so it is posted
									// there; the worker returns without waiting for the answer.
									runOnUiThread(new Runnable(){
									    public void run(){
									    	AlertDialog.Builder builder = new AlertDialog.Builder(TabMenuActivity.this);
									    		builder.setMessage(confirm).setPositiveButton(R.string.yes, dialogClickListener)
										        .setNegativeButton(R.string.no, dialogClickListener)
										        .setOnCancelListener(new DialogInterface.OnCancelListener() {
										            public void onCancel(DialogInterface dialog) {
										                // dismissed with Back: as "no"
										                dialogClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
										            }
										        }).show();
									    }
									});
									// the dialog listener releases the lock and the spinner
									openHelper.close();
									return;
									
								}else{
									//Recupero index da tabella per scarico da nfc
									Cursor cDati= dbr.rawQuery("select * from t_glucometri where serial=?", new String[]{bar});
									if(cDati.moveToNext()){
										cris=cDati.getInt(cDati.getColumnIndex("last_dw_index"));
										crisKet = cDati.getInt(cDati.getColumnIndex("last_dw_index_ket"));
										
										// On non-iOS ST tags, byte 37 is set to 0xaa before the
										// read and to 0x55 after it. The read runs only if the
										// first write reports true.
										if(isNewST){
											
											boolean isReadOtherDriver = true;
											if(!isNewSTiOS){
												isReadOtherDriver = driver.setByte37isReadable(mytag, (byte)0xaa);
											}
											
											if(isReadOtherDriver){	
												driver.riceviST(mytag, cDati.getInt(cDati.getColumnIndex("last_dw_index")),null,null,null);
											
												// Ketone readings are downloaded only for meter 11
												// or 13.
												if(meter.equals("11") || meter.equals("13")){
													driver.riceviKetoniST(mytag, cDati.getInt(cDati.getColumnIndex("last_dw_index_ket")));
												}
												
												if(!isNewSTiOS){
													driver.setByte37isReadable(mytag, (byte)0x55);
												}
											}
										}else{
											driver.ricevi(mytag, cDati.getInt(cDati.getColumnIndex("last_dw_index")),null,null,null);	
											if(meter.equals("11") || meter.equals("13")){
												driver.riceviKetoni(mytag, cDati.getInt(cDati.getColumnIndex("last_dw_index_ket")));	
											}
										}
									}else{
										ContentValues valori= new ContentValues();
										valori.put("serial", bar);
										valori.put("last_dw_index", 1);
										valori.put("last_dw_index_ket", 1);
										dbr.insert("t_glucometri", null, valori);
										cris = 1;
										crisKet = 1;
										
										if(isNewST){
											
											boolean isReadOtherDriver = true;
											if(!isNewSTiOS){
												isReadOtherDriver = driver.setByte37isReadable(mytag, (byte)0xaa);
											}
											
											if(isReadOtherDriver){	
												driver.riceviST(mytag, 1,null,null,null);
												
												if(meter.equals("11") || meter.equals("13")){
													driver.riceviKetoniST(mytag,1);
												}
												
												if(!isNewSTiOS){
													driver.setByte37isReadable(mytag, (byte)0x55);
												}
											}
										}else{
											driver.ricevi(mytag, 1,null,null,null);
											
											if(meter.equals("11") || meter.equals("13")){
												driver.riceviKetoni(mytag, 1);
											}
										}
									}
									cDati.close();
									// Writes back the indexes last reported by the callbacks. With
									// no callback they keep their seed values; for example, a
									// stored index of 7 stays 7.
									dbr.execSQL("update t_glucometri set last_dw_index = "+cris+" where serial=?", new Object[]{bar});
									dbr.execSQL("update t_glucometri set last_dw_index_ket = "+crisKet+" where serial=?", new Object[]{bar});
									
									changeState(getString(R.string.saveinprogress));
									
									
									// Refreshes the receive tab after the download.
									activity.updateLastSync("");
									activity.updateCounter();
									
									release();
									
									try{
										playNotifica_e_Vibrazione(TabMenuActivity.this);
										}catch(Exception e){;}
								}
							}else {
								release();
								showToastError(getString(R.string.nfc_tag_lost), false);
							}
							
							
							// The 6 s pause keeps NFCinprogress set, so any tag presented during
							// it is ignored.
							waitSpinner.dismiss();
							try{
								Thread.sleep(6000);
							}catch(Exception E){;}
						openHelper.close();
						NFCinprogress = false;	
				        }
				    }; t.start();
				}else{
					openHelper.close();
				}
			}
        }catch(Exception x){
        	NFCinprogress = false;
        	openHelper.close();
        }
      } 
    }
	
	/**
	 * Schedules the wake lock release on the main looper after 5 s rather than releasing it at
	 * once. Each path that ends a read calls it once.
	 */
	public void release(){
		   Handler handler = new Handler(Looper.getMainLooper());
		   handler.postDelayed(new Runnable() {
		     @Override
		     public void run() {
		    	 wakeLock.release();
		     }
		   }, 5000);
	}
	
	/**
	 * Silent and vibrate modes vibrate for 500 ms. Normal mode also plays the default notification
	 * sound on the alarm stream, but only when the alarm volume is above zero. The completion
	 * toast shows in every case.
	 */
	public void playNotifica_e_Vibrazione(Context context) throws IllegalArgumentException, SecurityException, IllegalStateException, IOException{
        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        	MediaPlayer mMediaPlayer = new MediaPlayer();
        final AudioManager audioManager = (AudioManager) context
                .getSystemService(Context.AUDIO_SERVICE);
        final Vibrator vibrator = (Vibrator) context
                .getSystemService(Context.VIBRATOR_SERVICE);

        switch (audioManager.getRingerMode()) {
        case AudioManager.RINGER_MODE_SILENT:
        vibrator.vibrate(500);
        break;
        case AudioManager.RINGER_MODE_VIBRATE:
                vibrator.vibrate(500);
                break;
        case AudioManager.RINGER_MODE_NORMAL:
                // Alarm sound is 4
                int streamVolume = audioManager.getStreamVolume(AudioManager.STREAM_ALARM);
                if (streamVolume != 0) {
                        Utility.playOnAlarmStream(context, mMediaPlayer, alert);
                }
                vibrator.vibrate(500);
                break;
        default:
                break;
        }
        showToastOk(getString(R.string.downloading_complete), false);
	}
	
	/**
	 * Shows a toast with a custom layout on the UI thread. With duplicate true, an identical toast
	 * follows 900 ms later; that repeat passes false, so at most two are shown.
	 */
	public void showToastOk(final String text, final boolean duplicate){
		runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_ok,
				                               (ViewGroup) findViewById(R.id.relativeLayoutToast));
				TextView testoToastOk = (TextView) layout.findViewById(R.id.testotoastok);
				testoToastOk.setText(text);
				Toast toast = new Toast(TabMenuActivity.this);;
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
				if(duplicate){
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  showToastOk(text, false);
					  }
					}, 900);
				}
			}
		});
	}
	
	/**
	 * Same as showToastOk, but with the error layout.
	 */
	public void showToastError(final String text, final boolean duplicate){
		runOnUiThread(new Runnable() {
			public void run() {
				LayoutInflater inflater = getLayoutInflater();
				View layout = inflater.inflate(R.layout.toast_err,
				                               (ViewGroup) findViewById(R.id.relativeLayoutToastErr));
				TextView testoToastErr = (TextView) layout.findViewById(R.id.testotoasterr);
				testoToastErr.setText(text);
				Toast toast = new Toast(TabMenuActivity.this);;
				toast.setDuration(Toast.LENGTH_LONG);
				toast.setView(layout);
				toast.show();
				if(duplicate){
					Handler h = new Handler();
					h.postDelayed(new Runnable() {
					  @Override
					  public void run() {
						  showToastError(text, false);
					  }
					}, 900);
				}
			}
		});
	}
    
	/**
	 * Acts only when t_parametri has exactly one row. If the glucose or carbohydrate unit is null
	 * or empty, it selects the settings tab and disables tabs 0 to 2, so the units must be set
	 * before the other tabs can be used.
	 */
	private void _checkDb() {
		DatabaseHelper openHelper = new DatabaseHelper(TabMenuActivity.this);
	     SQLiteDatabase dbr = openHelper.getReadableDatabase();
	     Cursor cursor = dbr.rawQuery("select * from t_parametri", null);
	     int quanterecord=cursor.getCount();         
	     if(quanterecord==1){
		        cursor.moveToNext();
		        
		        /* Check se impostato sincronizzazione con shealth */
		     String shealth = cursor.getString(cursor.getColumnIndex("shealth"));
		     if (shealth != null) {
		     	if (shealth.equals("S")) {
		     		Smana.connettiToShealth(this);
		     	}
		     }
		        
			String um_glicemia = cursor.getString(cursor.getColumnIndex("um_glicemia"));
			String carb = cursor.getString(cursor.getColumnIndex("um_carboidrati"));
			cursor.close();
		    if (um_glicemia==null || um_glicemia.length()==0 || carb==null || carb.length()==0){
		        tabHost.setCurrentTab(3);
		        tabHost.getTabWidget().getChildTabViewAt(0).setEnabled(false);
		        tabHost.getTabWidget().getChildTabViewAt(1).setEnabled(false);
		        tabHost.getTabWidget().getChildTabViewAt(2).setEnabled(false);
		    } 
	     }else{
	    	 cursor.close();
	     }
		dbr.close();
		openHelper.close();
	}
	

	// NFC DELEGATE
	@Override
	public boolean SaveResult(String value) {
		// Called by the driver for each glucose value and forwarded to the receive tab; the driver
		// gets back that activity's result.
		return activity._boolsaveGlucoseAero(value);
	}

	@Override
	public void MeterDownloaded(int items) {
		// For example, 5 items shows the download_in_progress text, two spaces, then "5".
		String dwnldcount = getString(R.string.download_in_progress)+"  "+Integer.toString(items);
		changeState(dwnldcount);
	}
	
	@Override
	public void MeterDownload() {
		changeState(getString(R.string.start_dowload));
		
	}

	@Override
	public void MeterConnected() {
		changeState(getString(R.string.menu_connect));
		
	}

	@Override
	public void MeterDownloadComplete() {
	}
	
	@Override
	public void LastIndexDownloadedCorrectly(int lastkey) {
		// Becomes the last_dw_index written back after the download.
		cris = lastkey;
		Log.d("NFCLOGCONTA", "incremento indice  "+cris);	
	}

	@Override
	public boolean SaveResultKetone(String value) {
		return activity._boolsavesaveKetone(value);
	}
	
	@Override
	public void LastIndexDownloadedCorrectlyKetoni(int lastkeyKetoni) {
		// Becomes the last_dw_index_ket written back after the download.
		crisKet = lastkeyKetoni;
		Log.d("NFCLOGCONTA", "incremento indice ketoni "+crisKet);	
	}	
	
	@Override
	public void MeterDownloadedKeto(int items) {
		// Adds the receive activity's received count to the item count: 3 items with received at
		// 10 shows 13.
		String dwnldcount = getString(R.string.download_in_progress)+"  "+Integer.toString(items+activity.received);
		changeState(dwnldcount);
	}

}
