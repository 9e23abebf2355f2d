/*
 * Shows an array of StatPeriodo rows as a statistics table in which position 0 is the standard
 * deviation, 1 the mean and 2 the number of results. The constructor reads the thresholds and unit
 * code from the first t_parametri row and picks the number format once. getView inflates a fresh
 * row for each position, fills the six fixed period cells and up to four custom cells, and colors
 * the cells according to the MAXPERI preference and the screen orientation. Only the mean row has
 * its fixed cells colored against the thresholds.
 */
package it.torrovia.lite.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import it.torrovia.lite.R;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class StatisticheListAdapter extends ArrayAdapter<StatPeriodo> {
	
	public static final int NORMAL = 0;
	public static final int LOW = 1;
	public static final int HIGH = 2;
	
	private final LayoutInflater mInflater;
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm", Locale.getDefault());
	String um_glicemia;
	double livello_basso = 0.0;
	double livello_alto = 0.0;
	/**
	 * Set in the constructor from the unit code: "1" gives whole numbers and "2" one decimal.
	 */
	DecimalFormat df = null;
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	/**
	 * The same array handed to the superclass; getView indexes it directly by position.
	 */
	StatPeriodo[] data = null;
	Context ctx = null;
	SharedPreferences preferences = null;
	
	public StatisticheListAdapter(Context ctx, int layout, StatPeriodo[] elements){
		super(ctx, layout, elements);
		this.data = elements;
		this.ctx = ctx;
		// The "Torrovia" preferences hold MAXPERI, the number of day periods, with a default of 6.
		preferences = ctx.getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		DatabaseHelper dbh = new DatabaseHelper(ctx);
		SQLiteDatabase db = dbh.getReadableDatabase();
		Cursor curs = db.rawQuery("select livello_basso, livello_alto, um_glicemia from t_parametri", null);
		// On a fresh cursor this moves to the first row, so only the first parameters row is used.
		curs.moveToNext();
		livello_basso = curs.getDouble(curs.getColumnIndex("livello_basso"));
		livello_alto = curs.getDouble(curs.getColumnIndex("livello_alto"));
		um_glicemia = curs.getString(curs.getColumnIndex("um_glicemia"));
		if(um_glicemia.equals("1")){
			df = new DecimalFormat("0");
		} else if(um_glicemia.equals("2")){
			df = new DecimalFormat("0.0");
		}
		// '.' is used whatever the device locale.
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		// Only copied values outlive the database handle closed here.
		curs.close();
		db.close();
		dbh.close();
		mInflater = LayoutInflater.from(ctx);
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		// A new view is inflated on every call, and the recycled view passed in is never used.
		View v = mInflater.inflate(R.layout.list_item_stat, parent, false);
		
		TextView txt_digiuno = (TextView) v.findViewById(R.id.digiuno);
		txt_digiuno.setText(""+position);
		
		TextView txt_mattino = (TextView) v.findViewById(R.id.mattino);
		txt_mattino.setText("");
		
		TextView txt_primo_pomeriggio = (TextView) v.findViewById(R.id.primo_pomeriggio);
		txt_primo_pomeriggio.setText("");
		
		TextView txt_tardo_pomeriggio = (TextView) v.findViewById(R.id.tardo_pomeriggio);
		txt_tardo_pomeriggio.setText("");
		
		TextView txt_sera = (TextView) v.findViewById(R.id.sera);
		txt_sera.setText("");
		
		TextView txt_notte = (TextView) v.findViewById(R.id.notte);
		txt_notte.setText("");
		
		TextView txt_t_parziale = (TextView) v.findViewById(R.id.c1stat);
		txt_t_parziale.setText("");
		
		TextView txt_e_parziale = (TextView) v.findViewById(R.id.c2stat);
		txt_e_parziale.setText("");
		
		TextView txt_n_parziale = (TextView) v.findViewById(R.id.c3stat);
		txt_n_parziale.setText("");
		
		TextView txt_totale = (TextView) v.findViewById(R.id.c4stat);
		txt_totale.setText("");
		// Writes the row label into tpStat; positions other than 0, 1 and 2 keep the layout's
		// label.
		switch (position) {
			case 0: {
				txt_totale = (TextView) v.findViewById(R.id.tpStat);
				txt_totale.setText(R.string.dev_standard);
				break;
			}
			case 1: {
				txt_totale = (TextView) v.findViewById(R.id.tpStat);
				txt_totale.setText(R.string.media);
				break;
			}
			case 2: {
				txt_totale = (TextView) v.findViewById(R.id.tpStat);
				txt_totale.setText(R.string.n_risultati);
				break;
			}
				
		}
		
		txt_mattino = (TextView) v.findViewById(R.id.mattino);
		txt_primo_pomeriggio = (TextView) v.findViewById(R.id.primo_pomeriggio);
		txt_tardo_pomeriggio = (TextView) v.findViewById(R.id.tardo_pomeriggio);
		txt_sera = (TextView) v.findViewById(R.id.sera);
		txt_notte = (TextView) v.findViewById(R.id.notte);
		txt_digiuno = (TextView) v.findViewById(R.id.digiuno);
		//risultato parziali
		TextView c1stat = (TextView) v.findViewById(R.id.c1stat);
		TextView c2stat = (TextView) v.findViewById(R.id.c2stat);
		TextView c3stat = (TextView) v.findViewById(R.id.c3stat);
		TextView c4stat = (TextView) v.findViewById(R.id.c4stat);
		
		// Every row uses the glucose format, so in mmol/L mode a count of 12 in the count row
		// shows "12.0".
		txt_mattino.setText(df.format(data[position].mattino));
		txt_primo_pomeriggio.setText(df.format(data[position].primo_pomeriggio));
		txt_tardo_pomeriggio.setText(df.format(data[position].tardo_pomeriggio));
		txt_sera.setText(df.format(data[position].sera));
		txt_notte.setText(df.format(data[position].notte));
		txt_digiuno.setText(df.format(data[position].digiuno));
		
		// In landscape with six periods, all four custom cells are hidden; in portrait their
		// visibility stays as the layout declares.
		if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			if(preferences.getInt("MAXPERI", 6)==6){
				c1stat.setVisibility(View.GONE);
				c2stat.setVisibility(View.GONE);
				c3stat.setVisibility(View.GONE);
				c4stat.setVisibility(View.GONE);
			}
		}
		
		// MAXPERI 7 to 10 fills custom7 onward into c1stat onward, one cell per period above six.
		// In landscape exactly those cells are shown, so with 8 c1stat and c2stat are visible and
		// c3stat and c4stat are gone. Other values leave the custom cells empty.
		if(preferences.getInt("MAXPERI", 6)==7){
			c1stat.setText(df.format(data[position].custom7));
			if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				c1stat.setVisibility(View.VISIBLE);
				c2stat.setVisibility(View.GONE);
				c3stat.setVisibility(View.GONE);
				c4stat.setVisibility(View.GONE);
			}
		} else if(preferences.getInt("MAXPERI", 6)==8){
			c1stat.setText(df.format(data[position].custom7));
			c2stat.setText(df.format(data[position].custom8));
			if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				c1stat.setVisibility(View.VISIBLE);
				c2stat.setVisibility(View.VISIBLE);
				c3stat.setVisibility(View.GONE);
				c4stat.setVisibility(View.GONE);
			}
		} else if(preferences.getInt("MAXPERI", 6)==9){
			c1stat.setText(df.format(data[position].custom7));
			c2stat.setText(df.format(data[position].custom8));
			c3stat.setText(df.format(data[position].custom9));
			if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				c1stat.setVisibility(View.VISIBLE);
				c2stat.setVisibility(View.VISIBLE);
				c3stat.setVisibility(View.VISIBLE);
				c4stat.setVisibility(View.GONE);
			}
		} else if(preferences.getInt("MAXPERI", 6)==10){
			c1stat.setText(df.format(data[position].custom7));
			c2stat.setText(df.format(data[position].custom8));
			c3stat.setText(df.format(data[position].custom9));
			c4stat.setText(df.format(data[position].custom10));
			if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
				c1stat.setVisibility(View.VISIBLE);
				c2stat.setVisibility(View.VISIBLE);
				c3stat.setVisibility(View.VISIBLE);
				c4stat.setVisibility(View.VISIBLE);
			}
		}
		
		
		// Only the mean row is colored, with the same low and high colors as the results list. A
		// value equal to a threshold stays black; with limits 70 and 180 a morning mean of 65
		// shows in the low color. Custom cells and the other rows keep the layout's color.
		if(position == 1){
			//mattino
			if(data[position].mattino < livello_basso){
				txt_mattino.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].mattino > livello_alto){
				txt_mattino.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_mattino.setTextColor(Color.parseColor("#000000"));
			}
			//primo pomeriggio
			if(data[position].primo_pomeriggio < livello_basso){
				txt_primo_pomeriggio.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].primo_pomeriggio > livello_alto){
				txt_primo_pomeriggio.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_primo_pomeriggio.setTextColor(Color.parseColor("#000000"));
			}
			//tardo pomeriggio
			if(data[position].tardo_pomeriggio < livello_basso){
				txt_tardo_pomeriggio.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].tardo_pomeriggio > livello_alto){
				txt_tardo_pomeriggio.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_tardo_pomeriggio.setTextColor(Color.parseColor("#000000"));
			}
			//sera
			if(data[position].sera < livello_basso){
				txt_sera.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].sera > livello_alto){
				txt_sera.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_sera.setTextColor(Color.parseColor("#000000"));
			}
			//notte
			if(data[position].notte < livello_basso){
				txt_notte.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].notte > livello_alto){
				txt_notte.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_notte.setTextColor(Color.parseColor("#000000"));
			}
			//digiuno
			if(data[position].digiuno < livello_basso){
				txt_digiuno.setTextColor(Color.parseColor("#336699"));
			} else if(data[position].digiuno > livello_alto){
				txt_digiuno.setTextColor(Color.parseColor("#993300"));
			} else {
				txt_digiuno.setTextColor(Color.parseColor("#000000"));
			}
		}
		return v;
	}
}
