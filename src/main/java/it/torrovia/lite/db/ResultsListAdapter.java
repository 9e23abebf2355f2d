/*
 * Binds each row of a results cursor to a list_item view, showing the date, time, glucose value
 * with its unit, a cancellation marker, an activity icon and the event text. The constructor reads
 * the unit code and the low and high thresholds from the first t_parametri row. It keeps them in
 * fields that bindView reads for every row, so they reflect the parameters as they were when the
 * adapter was built. In the risultato column, -1 and 999 stand for readings below and above the
 * meter range, and 0 marks a comment-only entry.
 */
package it.torrovia.lite.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torrovia.lite.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;

public class ResultsListAdapter extends SimpleCursorAdapter {
	
	/**
	 * Codes for the local bg value in bindView; they only choose the text color of the result.
	 */
	public static final int NORMAL = 0;
	public static final int LOW = 1;
	public static final int HIGH = 2;
	
	private final LayoutInflater mInflater;
	/**
	 * Both formatters turn epoch milliseconds into text, using the default locale and time zone.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm");
	/**
	 * Read as the code "1" or "2" and then replaced by the unit label; it stays null when there is
	 * no parameters row or the column is null.
	 */
	String umGlicemia;
	/**
	 * With no parameters row both thresholds stay 0.0, so every positive normal result is classed
	 * HIGH.
	 */
	double livello_basso = 0.0;
	double livello_alto = 0.0;
	/**
	 * Whole-number format by default, replaced below for unit code "2".
	 */
	DecimalFormat df = new DecimalFormat("0");
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	
	public ResultsListAdapter(Context ctx, int layout, Cursor c, String[] from, int[] to){
		// The flag registers a content observer on the cursor; no auto-requery flag is passed.
		super(ctx, layout, c, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		// Only the first row is used; later rows are ignored.
		Cursor curs = db.rawQuery("select * from t_parametri", null);
		if(curs.moveToFirst()){
			umGlicemia = curs.getString(curs.getColumnIndex("um_glicemia"));
			livello_basso = curs.getDouble(curs.getColumnIndex("livello_basso"));
    		livello_alto = curs.getDouble(curs.getColumnIndex("livello_alto"));
    		if(umGlicemia!=null){
    			if(umGlicemia.equals("1")){
    				// Code "1" shows whole numbers; code "2" shows one decimal, so 6 becomes
    				// "6.0".
    				df = new DecimalFormat("0");
    			} else if(umGlicemia.equals("2")){
    				df = new DecimalFormat("0.0");
    			}
    			// Any code other than "1" gets the mmol/L label, even one that kept the
    			// whole-number format.
    			umGlicemia = umGlicemia.equals("1") ? "mg/dL" : "mmol/L";
    			// Forces '.' so a comma-decimal locale still shows "5.5" rather than "5,5".
    			dfs.setDecimalSeparator('.');
    			df.setDecimalFormatSymbols(dfs);
    		}
		}
		curs.close();
		mInflater = LayoutInflater.from(ctx);
        // mContext is the field inherited from CursorAdapter.
        mContext = ctx;
        // The adapter keeps no database handle; only the copied values survive.
        db.close();
        dbh.close();
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		//data
		TextView txt_data = (TextView) view.findViewById(R.id.data);
		txt_data.setText(sdf.format(cursor.getLong(cursor.getColumnIndex("data"))));
		
		//risultato
		TextView txt_risultato = (TextView) view.findViewById(R.id.risultato);
		// Sentinels are checked first; only a value that is neither of them goes on to the
		// threshold test.
		int bg = NORMAL;
		String testo = "";
		double risultato = cursor.getDouble(cursor.getColumnIndex("risultato"));
		//controllo per risultati 'LO' (mg/dL)- testo sotto il limite 20
		if(risultato == -1.00){
			bg = LOW;
			// With a unit other than the two known ones, or none, the bound text stays empty.
			testo = "mg/dL".equals(umGlicemia)?"<20":"mmol/L".equals(umGlicemia)?"<1.1":"";
		//controllo per risultati 'HI' (mg/dL)- testo sopra limite 600
		} else if(risultato == 999.00){
			bg = HIGH;
			testo = "mg/dL".equals(umGlicemia)?">600":"mmol/L".equals(umGlicemia)?">33.3":"";
		}
		// A value equal to a threshold stays NORMAL; with limits 70 and 180, 65 gives "65 mg/dL"
		// in the low color, and 180 stays black.
		if(bg == NORMAL){
			testo= testo+df.format(risultato);
			if(risultato < livello_basso){
				bg = LOW;
			} else if(risultato > livello_alto){
				bg = HIGH;
			}
		}
		/*mette il risultato qualora sia diverso da 0, altrimenti
		 * lascia il risultato vuoto*/
		if(risultato==0.00){
			txt_risultato.setText("");
		}else{
			txt_risultato.setText(testo+" "+umGlicemia);
		}
		
		// Every branch sets a color, so a recycled view never keeps the previous row's color.
		if(bg == HIGH){
			txt_risultato.setTextColor(Color.parseColor("#993300"));
		}else if(bg == LOW){
			txt_risultato.setTextColor(Color.parseColor("#336699"));
		}else{
			txt_risultato.setTextColor(Color.parseColor("#000000"));
		}
		
		//ora
		TextView txt_ora = (TextView) view.findViewById(R.id.ora);
		// ora is also stored as milliseconds, and only its hour and minute are shown.
		txt_ora.setText(sdf_h.format(cursor.getLong(cursor.getColumnIndex("ora"))));
		
		//attività
		ImageView img_attivita = (ImageView) view.findViewById(R.id.attivita);
		//cestino
		ImageView img_trash = (ImageView) view.findViewById(R.id.trash);
		//Linear Layout
		LinearLayout ll_oggettino = (LinearLayout) view.findViewById(R.id.oggettino);
		// A row counts as cancelled only when dt_cancel is non-empty. The else branch resets icon
		// and background because bindView can receive a view that showed a cancelled row.
		if(cursor.getString(cursor.getColumnIndex("dt_cancel")) != null && cursor.getString(cursor.getColumnIndex("dt_cancel")).length() > 0){
			img_trash.setVisibility(View.VISIBLE);
			img_trash.setImageResource(R.drawable.trash);
			ll_oggettino.setBackgroundColor(Color.parseColor("#AAFFA500"));
		}else{
			img_trash.setVisibility(View.GONE);
			img_trash.setImageDrawable(null);
			ll_oggettino.setBackgroundColor(Color.parseColor("#FFe8e8e8"));
		}
		
		String tipo = cursor.getString(cursor.getColumnIndex("attivita"));
		String aeroC = cursor.getString(cursor.getColumnIndex("aeroC"));
		String aeroF = cursor.getString(cursor.getColumnIndex("aeroF"));
		String aeroFB = cursor.getString(cursor.getColumnIndex("aeroFB"));
		String aeroEx = cursor.getString(cursor.getColumnIndex("aeroEX"));
		//testo dell'evento
		TextView txt_testoevento = (TextView) view.findViewById(R.id.evento);
		String evento = cursor.getString(cursor.getColumnIndex("evento"));
		// Any other attivita value clears the icon, again so a recycled view shows no stale image.
		if(tipo.equals("A")){
			img_attivita.setImageResource(R.drawable.attivita_fisica);
		}else if(tipo.equals("Pre")){
			img_attivita.setImageResource(R.drawable.pre_pasto);
		}else if(tipo.equals("Mark")){
			img_attivita.setImageResource(R.drawable.check);
		}else if(tipo.equals("Post")){
			img_attivita.setImageResource(R.drawable.post_pasto);
		}else if(tipo.equals("Bed")){
			img_attivita.setImageResource(R.drawable.moon);
		}else{
			img_attivita.setImageDrawable(null);
		}
				
		// The aero columns override the attivita icon only when all four are non-null and none is
		// "noaero". Each is compared with its own tag: AeroC, AeroF, AeroFB or AeroEx.
		if(aeroC != null && aeroEx != null && aeroFB != null && aeroF != null){
			if(aeroC.equals("noaero") || aeroEx.equals("noaero") || aeroF.equals("noaero") || aeroFB.equals("noaero")){
			
			}else{
				// Branches are tried in order and the first match wins. C, F and Ex set gives
				// check_pre_exe whatever FB holds; C, F and FB without Ex reaches the C-and-FB
				// branch and gives check_post.
				if(aeroC.equals("AeroC") && aeroF.equals("AeroF") && aeroEx.equals("AeroEx")) {
					img_attivita.setImageResource(R.drawable.check_pre_exe);
				}else if(aeroC.equals("AeroC") && aeroFB.equals("AeroFB") && aeroEx.equals("AeroEx")) {
					img_attivita.setImageResource(R.drawable.check_post_exe);
				} else if(aeroC.equals("AeroC") && !aeroFB.equals("AeroFB") && !aeroEx.equals("AeroEx") && !aeroF.equals("AeroF")) {
					img_attivita.setImageResource(R.drawable.checkicon);	
				} else if(!aeroC.equals("AeroC") && aeroFB.equals("AeroFB") && !aeroEx.equals("AeroEx") && !aeroF.equals("AeroF") ) {
					img_attivita.setImageResource(R.drawable.post_pasto);
				}else if(!aeroC.equals("AeroC") && !aeroFB.equals("AeroFB") && aeroEx.equals("AeroEx") && !aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.attivita_fisica);
				}else if(!aeroC.equals("AeroC") && !aeroFB.equals("AeroFB") && !aeroEx.equals("AeroEx") && aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.pre_pasto);
				}else if(aeroC.equals("AeroC") && aeroFB.equals("AeroFB") && !aeroEx.equals("AeroEx")){
					img_attivita.setImageResource(R.drawable.check_post);
				}else if(aeroC.equals("AeroC") && !aeroEx.equals("AeroEx") && aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.check_pre);
				}else if(aeroC.equals("AeroC") && !aeroFB.equals("AeroFB") && aeroEx.equals("AeroEx") && !aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.check_exe);
				}else if(!aeroC.equals("AeroC") && !aeroFB.equals("AeroFB") && aeroEx.equals("AeroEx") && aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.exe_pre);					
				}else if(!aeroC.equals("AeroC") && aeroFB.equals("AeroFB") && aeroEx.equals("AeroEx") && !aeroF.equals("AeroF")){
					img_attivita.setImageResource(R.drawable.exe_post);
				}else{
					img_attivita.setImageDrawable(null);
				}
			}
		}
		//if che verifica se il risultato e' solo un commento
		if(risultato==0.00){
			img_attivita.setImageResource(R.drawable.icocomment);
		}
		if(txt_testoevento != null){
			txt_testoevento.setText(evento);
		}	
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Always inflates list_item, whatever layout was given to the constructor; bindView fills
		// the view afterwards.
		final View view = mInflater.inflate(R.layout.list_item, parent, false);
		return view;
	}
}
