/*
 * Binds diary rows from a cursor into list items, one reading per item, placing the row's average
 * in the column for its day period and colouring it against a low and a high level. The
 * constructor reads those levels and the glucose unit once from the first row of t_parametri and
 * picks the number format from the unit. bindView fills the comment, carbohydrate, dose and event
 * cells and writes the date. It then asks Utility.getperiodforDiario which period the row belongs
 * to, clears every period cell and writes the formatted value into the matching one. In landscape
 * the MAXPERI preference decides how many custom period columns show.
 */
package it.torrovia.lite.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.torrovia.lite.R;
import it.torrovia.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Produces a listview of risultati. Displays the risultato and the data.
 */
public class DiarioListAdapter extends SimpleCursorAdapter {

	/**
	 * Formats the row's millisecond timestamp as day-month-year for the date cell.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());
	SimpleDateFormat sdf_h = new SimpleDateFormat("HH:mm" , Locale.getDefault());

	/**
	 * Colouring thresholds. Both stay 0 when t_parametri has no row, and then any positive average
	 * is coloured as high.
	 */
	double livello_basso=0;
	double livello_alto=0;

	/**
	 * Whole-number pattern by default; the constructor may replace it with a one-decimal pattern
	 * according to the unit.
	 */
	DecimalFormat df = new DecimalFormat("0");
	DecimalFormatSymbols dfs =  new DecimalFormatSymbols();

	public static final int NORMAL = 0;
	public static final int LOW = 1;
	public static final int HIGH = 2;

	String um_glicemia;

	private final LayoutInflater mInflater;
	SharedPreferences preferences; 

	public DiarioListAdapter(Context context, int layout, Cursor c, String[] from,
			int[] to) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes,
		// so the list can refresh after the provider sends a notification.
		super(context, layout, c, from, to, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		preferences = context.getSharedPreferences("Torrovia", context.MODE_PRIVATE);

		DatabaseHelper db = new DatabaseHelper(context);
		SQLiteDatabase dbog = db.getReadableDatabase();
		// Only the first row is read. The levels and unit stay fixed for this adapter's lifetime,
		// so later parameter changes appear only in a new adapter.
		Cursor cursor = dbog.rawQuery("select "+Parametri.LIVELLO_BASSO+","+Parametri.LIVELLO_ALTO+","+Parametri.UM_GLICEMIA+" from "+Parametri.TABLE_NAME,null);

		if(cursor.moveToNext()) {
			livello_basso=cursor.getDouble(cursor.getColumnIndex(Parametri.LIVELLO_BASSO));
			livello_alto=cursor.getDouble(cursor.getColumnIndex(Parametri.LIVELLO_ALTO));
			um_glicemia = cursor.getString(cursor.getColumnIndex(Parametri.UM_GLICEMIA));
			// Only "1" and "2" change the pattern; null or any other code keeps the whole-number
			// format. With "2", an average of 5.46 shows as 5.5; with "1", 123.6 shows as 124.
			if(um_glicemia != null) {
				if (um_glicemia.equals("1")){
					// MG/DL
					df = new DecimalFormat("0");
				}else if (um_glicemia.equals("2")){
					// MMOL/L
					df = new DecimalFormat("0.0");
				} 
			}
			// Forces a point as the decimal separator whatever the device locale is. This runs
			// only when a parameter row exists; otherwise the default locale symbols remain.
			dfs.setDecimalSeparator('.');
			df.setDecimalFormatSymbols(dfs);
		}
    
		// The database is closed right after reading, and bindView works only from the cached
		// fields.
		cursor.close();
		dbog.close();
		db.close();

		mInflater = LayoutInflater.from(context);
		// mContext is the field inherited from CursorAdapter.
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {


		TextView dataView = (TextView) view.findViewById(R.id.data);
		LinearLayout ll = (LinearLayout) view.findViewById(R.id.maindiario);

		TextView noteView = (TextView) view.findViewById(R.id.sublayoutrigadiarioComm);
		// Null and empty are treated alike. Each optional cell gets " : " plus the value, or a
		// placeholder when the value is missing.
		if(cursor.getString(cursor.getColumnIndex("commento"))!=null && cursor.getString(cursor.getColumnIndex("commento")).length()!=0) {
			noteView.setText(" : "+cursor.getString(cursor.getColumnIndex("commento")));
		}else {
			noteView.setText(" : -");
		}
		TextView carbView = (TextView) view.findViewById(R.id.sublayoutrigadiarioCarbo);
		if(cursor.getString(cursor.getColumnIndex("carboidrati"))!=null && cursor.getString(cursor.getColumnIndex("carboidrati")).length()!=0 ) {
			carbView.setText(" : "+cursor.getString(cursor.getColumnIndex("carboidrati"))+" g");
		}
		else {
			carbView.setText(" : 0 g");
		}
		TextView insuView = (TextView) view.findViewById(R.id.sublayoutrigadiarioInsu);
		if(cursor.getString(cursor.getColumnIndex("dose"))!=null && cursor.getString(cursor.getColumnIndex("dose")).length()!=0) {
			// The amount is followed by the insulina column text, so a dose of 4 shows as " : 4 "
			// and then the insulina value.
			insuView.setText(" : "+cursor.getString(cursor.getColumnIndex("dose"))+" "+cursor.getString(cursor.getColumnIndex("insulina")));
		}else {
			insuView.setText(" : -");
		}
		TextView eventView = (TextView) view.findViewById(R.id.sublayoutrigadiarioevent);
		if (cursor.getString(cursor.getColumnIndex("evento"))!=null && cursor.getString(cursor.getColumnIndex("evento")).length()!=0) {
			eventView.setText(" : "+cursor.getString(cursor.getColumnIndex("evento")));
		}else {
			eventView.setText(" : -");
		}

		long time_ms = cursor.getLong(cursor.getColumnIndex("data"));
		// DateFormat.format accepts a Number and treats it as milliseconds, so the long needs no
		// Date wrapper.
		dataView.setText(sdf.format(time_ms));
		Log.i("data",""+new Date(time_ms));

		// The period name returned here picks the target cell below; the row's time and date
		// columns are both passed as longs.
		String periodo=Utility.getperiodforDiario(cursor.getLong(cursor.getColumnIndex("ora")),cursor.getLong(cursor.getColumnIndex("data")), preferences, context);
		double media = cursor.getDouble(cursor.getColumnIndex("media"));

		final TextView digiunoa = (TextView) view.findViewById(R.id.digiuno);
		final TextView matt_view = (TextView) view.findViewById(R.id.mattino);
		final TextView primo_pomeriggio = (TextView) view.findViewById(R.id.primo_pomeriggio);
		final TextView tardo_pomeriggio = (TextView) view.findViewById(R.id.tardo_pomeriggio);
		final TextView sera = (TextView) view.findViewById(R.id.sera);
		final TextView notte = (TextView) view.findViewById(R.id.notte);
		final TextView customs1 = (TextView) view.findViewById(R.id.custom7riga);
		final TextView customs2 = (TextView) view.findViewById(R.id.custom8riga);
		final TextView customs3 = (TextView) view.findViewById(R.id.custom9riga);
		final TextView customs4 = (TextView) view.findViewById(R.id.custom10riga);


		// Items are recycled, so every period cell is cleared first. Without this, a reused item
		// would keep an earlier row's value in another column.
		digiunoa.setText("");
		matt_view.setText("");
		primo_pomeriggio.setText("");
		tardo_pomeriggio.setText("");
		sera.setText("");
		notte.setText("");
		// custom7riga to custom10riga are the same views as customs1 to customs4, looked up again
		// by id.
		TextView custom10riga = (TextView) view.findViewById(R.id.custom10riga);
		custom10riga.setText("");
		TextView custom8riga = (TextView) view.findViewById(R.id.custom8riga);
		custom8riga.setText("");
		TextView custom7riga = (TextView) view.findViewById(R.id.custom7riga);
		custom7riga.setText("");
		TextView custom9riga = (TextView) view.findViewById(R.id.custom9riga);
		custom9riga.setText("");


		// Custom period columns shown in landscape according to the configured number of periods
		if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// MAXPERI defaults to 6, meaning only the fixed periods. Each step up to 10 reveals
			// one more column, in the order custom7, custom8, custom9, custom10, as the headers do.
			// Other values, and portrait, leave visibility as the recycled view had it.
			if(preferences.getInt("MAXPERI", 6)==6) {
				custom10riga.setVisibility(View.GONE);
				custom8riga.setVisibility(View.GONE);
				custom7riga.setVisibility(View.GONE);
				custom9riga.setVisibility(View.GONE);
			}
			else if(preferences.getInt("MAXPERI", 6)==7) {
				custom10riga.setVisibility(View.GONE);
				custom8riga.setVisibility(View.GONE);
				custom7riga.setVisibility(View.VISIBLE);
				custom9riga.setVisibility(View.GONE);
			}
			else if(preferences.getInt("MAXPERI", 6)==8) {
				custom10riga.setVisibility(View.GONE);
				custom8riga.setVisibility(View.VISIBLE);
				custom7riga.setVisibility(View.VISIBLE);
				custom9riga.setVisibility(View.GONE);
			}
			else if(preferences.getInt("MAXPERI", 6)==9) {
				custom10riga.setVisibility(View.GONE);
				custom8riga.setVisibility(View.VISIBLE);
				custom7riga.setVisibility(View.VISIBLE);
				custom9riga.setVisibility(View.VISIBLE);
			}
			else if(preferences.getInt("MAXPERI", 6)==10) {
				custom10riga.setVisibility(View.VISIBLE);
				custom8riga.setVisibility(View.VISIBLE);
				custom7riga.setVisibility(View.VISIBLE);
				custom9riga.setVisibility(View.VISIBLE);
			}
		}

		// If the name matches none of the cases, temproot stays on dataView and the value replaces
		// the date text.
		TextView temproot = dataView;
		if(periodo.equals("digiuno")) {
			temproot = digiunoa;
		}else if(periodo.equals("mattino")) {
			temproot = matt_view;
		}else if(periodo.equals("primo_pomeriggio")) {
			temproot = primo_pomeriggio;
		}else if(periodo.equals("tardo_pomeriggio")) {
			temproot = tardo_pomeriggio;
		}else if(periodo.equals("sera")) {
			temproot = sera;
		}else if(periodo.equals("notte")) {
			temproot = notte;
		}
		else if(periodo.equals("periodocustoms1")) {
			temproot = customs1;
		}
		else if(periodo.equals("periodocustoms2")) {
			temproot = customs2;
		}
		else if(periodo.equals("periodocustoms3")) {
			temproot = customs3;
		}
		else if(periodo.equals("periodocustoms4")) {
			temproot = customs4;
		}

		temproot.setText(df.format(media));

		// The comparisons are strict, so a value equal to either level gets the normal colour.
		// With levels 70 and 180, both 70 and 180 stay black, 69 gets the low colour and 181 the
		// high colour. Only the target cell is recoloured; the cleared cells show no text.
		if(media<livello_basso) {
			temproot.setTextColor(Color.parseColor("#336699"));
		}else if(media >livello_alto) {
			temproot.setTextColor(Color.parseColor("#993300"));
		}else {
			temproot.setTextColor(Color.parseColor("#000000"));
		}

	}


	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflates list_item_diario with the parent so its layout parameters apply. attachToRoot
		// is false because the list adds the view itself.
		final View view = mInflater.inflate(R.layout.list_item_diario,
				parent, false);
		return view;
	} 


}
