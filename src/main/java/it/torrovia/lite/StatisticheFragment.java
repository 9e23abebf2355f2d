/*
 * Shows blood glucose statistics for a chosen date range: the reading count, the overall mean and
 * the population standard deviation, plus a list of mean, count and deviation for each period of
 * the day. onCreate reads the glucose unit from t_parametri to pick the number format, and sets
 * the default range to the month ending today. onCreateView binds the period headers and date
 * fields. _refreshData queries t_risultati, sorts each reading into the period returned by
 * Utility.getperiodforDiario, and passes three StatPeriodo rows to StatisticheListAdapter. Picking
 * a date in either field updates from or to and recomputes, and onResume recomputes too.
 */
package it.torrovia.lite;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import it.torrovia.lite.db.DatabaseHelper;
import it.torrovia.lite.db.StatPeriodo;
import it.torrovia.lite.db.StatisticheListAdapter;
import it.torrovia.utility.Utility;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class StatisticheFragment extends ListFragment {
	/**
	 * The "Torrovia" preferences supply the period labels and the MAXPERI period count, and
	 * Utility uses them to assign periods.
	 */
	SharedPreferences preferences;
	private StatisticheListAdapter adapter;
	TextView titdig;
	TextView titmat;
	TextView titppm;
	TextView titptp;
	TextView titser;
	TextView titnot;
	TextView titc1;
	TextView titc2;
	TextView titc3;
	TextView titc4;
	EditText da_data;
	EditText a_data;
	EditText txtRis;
	EditText txtMedia;
	EditText txtDev;
	/**
	 * The selected range: from starts one month before now and to starts at now. Only their
	 * calendar dates matter, because _refreshData widens them to whole days.
	 */
	Calendar from, to;
	ImageButton btnInvia;
	private static final int FROM_DIALOG = 0;
	private static final int TO_DIALOG = 1;
	/**
	 * Records which date field opened the picker, because both fields share mDateSetListener and
	 * its result must go to from or to.
	 */
	private int DIALOG_TYPE = FROM_DIALOG;
	SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Set in onCreate from um_glicemia. Unit "1" gives whole numbers and "2" gives one decimal,
	 * and the separator is forced to '.' whatever the locale.
	 */
	DecimalFormat df = null;
	DecimalFormatSymbols dfs = new DecimalFormatSymbols();
	String um_glicemia;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DatabaseHelper dh = new DatabaseHelper(this.getActivity());
		SQLiteDatabase db = dh.getReadableDatabase();
		preferences = getActivity().getSharedPreferences("Torrovia", Context.MODE_PRIVATE);
		// Only the first row of t_parametri is read, and moveToNext places the cursor on it.
		Cursor c = db.rawQuery("select um_glicemia from t_parametri",null);
		c.moveToNext();
		um_glicemia= c.getString(c.getColumnIndex("um_glicemia"));
		c.close();
		// For example, a mean of 123.456 shows as 123 with unit "1" and as 123.5 with unit "2".
		if (um_glicemia.equals("1"))
			df = new DecimalFormat("0");
		else if (um_glicemia.equals("2"))
			df = new DecimalFormat("0.0");
		dfs.setDecimalSeparator('.');
		df.setDecimalFormatSymbols(dfs);
		from=Calendar.getInstance();
		// For example, opened on 15 March, the range starts on 15 February.
		from.add((Calendar.MONTH), -1);
		to=Calendar.getInstance();
		db.close();
		dh.close();
	}
	/**
	 * Each period header shows the user's label from preferences, or the string resource if none
	 * is saved. The header fields must already be bound by onCreateView.
	 */
	public void settaPeri(){

		titdig.setText(preferences.getString("digiuno",getString(R.string.digiuno)));
		titmat.setText(preferences.getString("mattino",getString(R.string.mattino)));
		titppm.setText(preferences.getString("primo_pomeriggio",getString(R.string.primo_pomeriggio)));
		titptp.setText(preferences.getString("tardo_pomeriggio",getString(R.string.tardo_pomeriggio)));
		titser.setText(preferences.getString("sera",getString(R.string.sera)));
		titnot.setText(preferences.getString("notte",getString(R.string.notte)));
		titc1.setText(preferences.getString("periodocustoms1",getString(R.string.custom7)));
		titc2.setText(preferences.getString("periodocustoms2",getString(R.string.custom8)));
		titc3.setText(preferences.getString("periodocustoms3",getString(R.string.custom9)));
		titc4.setText(preferences.getString("periodocustoms4",getString(R.string.custom10)));
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup c,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.statistiche, c, false);
		titdig = (TextView) rootView.findViewById(R.id.statdig);
		titmat= (TextView) rootView.findViewById(R.id.statmat);
		titppm= (TextView) rootView.findViewById(R.id.statppm);
		titptp= (TextView) rootView.findViewById(R.id.stattp);
		titser = (TextView) rootView.findViewById(R.id.statser);
		titnot = (TextView) rootView.findViewById(R.id.statnot);
		titc1 = (TextView) rootView.findViewById(R.id.statc1);
		titc2 = (TextView) rootView.findViewById(R.id.statc2);
		titc3 = (TextView) rootView.findViewById(R.id.statc3);
		titc4 = (TextView) rootView.findViewById(R.id.statc4);
		// In landscape, one custom header is shown for each period beyond six: MAXPERI 7 shows
		// titc1 and 10 shows all four. In portrait the layout's own visibility is kept.
		if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

			if (preferences.getInt("MAXPERI",6)==6){
				titc1.setVisibility(View.GONE);
				titc2.setVisibility(View.GONE);
				titc3.setVisibility(View.GONE);
				titc4.setVisibility(View.GONE);
			}  else if (preferences.getInt("MAXPERI",6) == 7) {

				titc1.setVisibility(View.VISIBLE);
				titc2.setVisibility(View.GONE);
				titc3.setVisibility(View.GONE);
				titc4.setVisibility(View.GONE);
			}  else 	if (preferences.getInt("MAXPERI",6) == 8) {

				titc1.setVisibility(View.VISIBLE);
				titc2.setVisibility(View.VISIBLE);
				titc3.setVisibility(View.GONE);
				titc4.setVisibility(View.GONE);
			}  else 	if (preferences.getInt("MAXPERI",6) == 9) {

				titc1.setVisibility(View.VISIBLE);
				titc2.setVisibility(View.VISIBLE);
				titc3.setVisibility(View.VISIBLE);
				titc4.setVisibility(View.GONE);
			}  else 	if (preferences.getInt("MAXPERI",6) == 10) {

				titc1.setVisibility(View.VISIBLE);
				titc2.setVisibility(View.VISIBLE);
				titc3.setVisibility(View.VISIBLE);
				titc4.setVisibility(View.VISIBLE);
			}
		}

		settaPeri();
		da_data = (EditText) rootView.findViewById(R.id.btnDaData);
		a_data = (EditText) rootView.findViewById(R.id.btnAData);
		// Both date fields show dates as dd-MM-yyyy.
		a_data.setText(sdf.format(to.getTime()));
		a_data.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				// DIALOG_TYPE is set before the dialog opens so that updateDisplay knows which
				// bound to change.
				DIALOG_TYPE = TO_DIALOG;
				new android.app.DatePickerDialog(getActivity(), mDateSetListener,
						to.get(Calendar.YEAR),to.get(Calendar.MONTH),
						to.get(Calendar.DATE)).show();
			}
		});
		da_data.setText(sdf.format(from.getTime()));
		da_data.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				DIALOG_TYPE = FROM_DIALOG;
				new android.app.DatePickerDialog(getActivity(), mDateSetListener,
						from.get(Calendar.YEAR),from.get(Calendar.MONTH),
						from.get(Calendar.DATE)).show();
			}
		});


		txtRis = (EditText) rootView.findViewById(R.id.txtNRisultati);
		txtMedia = (EditText) rootView.findViewById(R.id.txtMedia);
		txtDev =(EditText) rootView.findViewById(R.id.txtDevStandard);
		// Fills the statistics as soon as the views exist; onResume runs the same refresh again.
		_refreshData();
		return rootView;

	}
	/**
	 * Computes every statistic in one cursor and fills both the summary fields and the list
	 * adapter.
	 */
	private void _refreshData(){

		Calendar starcal;
		Calendar endcal;
		DatabaseHelper dh = new DatabaseHelper(this.getActivity());
		SQLiteDatabase db = dh.getReadableDatabase();

		// Index 0 gets the deviations, 1 the means and 2 the counts, in the order
		// StatisticheListAdapter receives them.
		StatPeriodo[] spa = new StatPeriodo[3];

		// Range covers whole days: from start of "from" to end of "to"
		starcal = Calendar.getInstance();
		starcal.set(Calendar.YEAR, from.get(Calendar.YEAR));
		starcal.set(Calendar.MONTH, from.get(Calendar.MONTH));
		starcal.set(Calendar.DATE, from.get(Calendar.DATE));
		starcal.set(Calendar.HOUR_OF_DAY,0);
		starcal.set(Calendar.SECOND,0);
		starcal.set(Calendar.MINUTE,0);
		starcal.set(Calendar.MILLISECOND,0);

		endcal=Calendar.getInstance();

		endcal.set(Calendar.YEAR, to.get(Calendar.YEAR));
		endcal.set(Calendar.MONTH, to.get(Calendar.MONTH));
		endcal.set(Calendar.DATE, to.get(Calendar.DATE));
		// For example, a to date of 10-04 gives 23:59:59.999 on that day, so a reading taken late
		// that evening is still counted.
		endcal.set(Calendar.HOUR_OF_DAY,23);
		endcal.set(Calendar.MINUTE,59);
		endcal.set(Calendar.SECOND,59);
		endcal.set(Calendar.MILLISECOND,999);

		// Keeps only "Glu" rows that are not cancelled and whose data value, in epoch
		// milliseconds, lies between the two bounds. The values "-1", "999", "0" and the empty
		// string are excluded from the results.
		Cursor c = db.rawQuery(" select *  from t_risultati where analisi='Glu' and risultato not in('-1','999','0','') and data >= " + starcal.getTime().getTime() + " and data <=" + endcal.getTime().getTime() +" and dt_cancel is null order by periodo", null);
		StatPeriodo mediaper=new StatPeriodo();
		StatPeriodo sdper = new StatPeriodo();
		StatPeriodo numrisacc = new StatPeriodo();

		// One slot per period, sized by MAXPERI. Indexes 0–5 hold the six fixed periods in the
		// order of the branches below, and 6–9 hold the custom periods.
		int[] numper = new int[preferences.getInt("MAXPERI",6)];
		double[] totper = new double[preferences.getInt("MAXPERI",6)];
		double tot = 0;
		int n = 0;
		while (c.moveToNext()) {
			c.getString(c.getColumnIndex("risultato"));
			// The period comes from the ora and data columns and the preferences, not from the
			// stored periodo column, which only orders the query.
			String periodo = Utility.getperiodforDiario(c.getLong(c.getColumnIndex("ora")),c.getLong(c.getColumnIndex("data")),preferences,getActivity());
			double valore = Double.parseDouble(c.getString(c.getColumnIndex("risultato")));
			if (periodo.equals("mattino")) {
				numper[0] = numper[0] + 1;
				totper[0] = totper[0] + valore;
			}
			else if (periodo.equals("primo_pomeriggio")){
				numper[1] = numper[1] +1;
				totper[1]=totper[1]+ valore;
			}
			else if (periodo.equals("tardo_pomeriggio")){
				numper[2] = numper[2] +1;
				totper[2]=totper[2]+ valore;
			}
			else if (periodo.equals("sera")){
				numper[3] = numper[3] +1;
				totper[3]=totper[3]+ valore;
			}
			else if (periodo.equals("notte")){
				numper[4] = numper[4] +1;
				totper[4]=totper[4]+ valore;
			}
			else if (periodo.equals("digiuno")){
				numper[5] = numper[5] +1;
				totper[5]=totper[5]+ valore;
			}
			// The custom-header visibility set in onCreateView is applied again for each row read.
			if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

				if (preferences.getInt("MAXPERI",6)==6){
					titc1.setVisibility(View.GONE);
					titc2.setVisibility(View.GONE);
					titc3.setVisibility(View.GONE);
					titc4.setVisibility(View.GONE);
				}
			}
			// Custom periods are counted only up to MAXPERI. With MAXPERI 8, a reading in
			// periodocustoms3 goes into no bucket but still adds to tot and n.
			if (preferences.getInt("MAXPERI",6) == 7) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					titc1.setVisibility(View.VISIBLE);
					titc2.setVisibility(View.GONE);
					titc3.setVisibility(View.GONE);
					titc4.setVisibility(View.GONE);
				}
				if (periodo.equals("periodocustoms1")) {
					numper[6] = numper[6] + 1;
					totper[6] = totper[6] + valore;
				}
			} else 	if (preferences.getInt("MAXPERI",6) == 8) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					titc1.setVisibility(View.VISIBLE);
					titc2.setVisibility(View.VISIBLE);
					titc3.setVisibility(View.GONE);
					titc4.setVisibility(View.GONE);
				}
				if (periodo.equals("periodocustoms1")) {
					numper[6] = numper[6] + 1;
					totper[6] = totper[6] + valore;
				} else  	if (periodo.equals("periodocustoms2")) {
					numper[7] = numper[7] + 1;
					totper[7] = totper[7] + valore;
				}

			}else 	if (preferences.getInt("MAXPERI",6) == 9) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					titc1.setVisibility(View.VISIBLE);
					titc2.setVisibility(View.VISIBLE);
					titc3.setVisibility(View.VISIBLE);
					titc4.setVisibility(View.GONE);
				}
				if (periodo.equals("periodocustoms1")) {
					numper[6] = numper[6] + 1;
					totper[6] = totper[6] + valore;
				} else  	if (periodo.equals("periodocustoms2")) {
					numper[7] = numper[7] + 1;
					totper[7] = totper[7] + valore;
				}else  	if (periodo.equals("periodocustoms3")) {
					numper[8] = numper[8] + 1;
					totper[8] = totper[8] + valore;
				}

			}else 	if (preferences.getInt("MAXPERI",6) == 10) {
				if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					titc1.setVisibility(View.VISIBLE);
					titc2.setVisibility(View.VISIBLE);
					titc3.setVisibility(View.VISIBLE);
					titc4.setVisibility(View.VISIBLE);
				}
				if (periodo.equals("periodocustoms1")) {
					numper[6] = numper[6] + 1;
					totper[6] = totper[6] + valore;
				} else  	if (periodo.equals("periodocustoms2")) {
					numper[7] = numper[7] + 1;
					totper[7] = totper[7] + valore;
				}else  	if (periodo.equals("periodocustoms3")) {
					numper[8] = numper[8] + 1;
					totper[8] = totper[8] + valore;
				}else  	if (periodo.equals("periodocustoms4")) {
					numper[9] = numper[9] + 1;
					totper[9] = totper[9] + valore;
				}

			}
			// Every accepted reading counts toward the overall total, whether or not it landed in
			// a period bucket.
			tot = tot + valore;
			n = n + 1;

		}
		// This is the mean over every accepted reading in the range, whatever its period. With
		// none, the mean and the deviation are 0.
		double mediagenerale = n > 0 ? tot / n : 0;
		double devst = 0;
		double tota = 0;
		// The cursor is rewound for a second pass, which measures the population deviation
		// (dividing by n) from the overall mean. For example, readings 100 and 140 give mean 120,
		// squares 400 + 400 and sqrt(800 / 2) = 20.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			double valore = Double.parseDouble(c.getString(c.getColumnIndex("risultato")));
			tota = tota + ((valore - mediagenerale) * (valore - mediagenerale));
		}
		devst = n > 0 ? Math.sqrt(tota / n) : 0;



		double media;

		// An empty period has totper 0, so media stays 0 and the division by its zero numper is
		// skipped.
		for(int i=0;i < preferences.getInt("MAXPERI",6); i++) {
			media=0;
			if (totper[i]>0)
				media = (totper[i]/numper[i]);

			switch (i) {
				case 0:
					mediaper.mattino=media;
					numrisacc.mattino = numper[i];
					// _getSDPeriodo rescans the whole cursor for each period and moves its
					// position. It is called only after both overall passes have finished with the
					// cursor.
					sdper.mattino=media>0 ? _getSDPeriodo(c,"mattino",mediaper.mattino):0;
					break;
				case 1:
					mediaper.primo_pomeriggio=media;
					numrisacc.primo_pomeriggio = numper[i];
					sdper.primo_pomeriggio=media >0 ?_getSDPeriodo(c,"primo_pomeriggio",mediaper.primo_pomeriggio):0;
					break;
				case 2:
					mediaper.tardo_pomeriggio=media;
					numrisacc.tardo_pomeriggio = numper[i];
					sdper.tardo_pomeriggio=media >0 ?_getSDPeriodo(c,"tardo_pomeriggio",mediaper.tardo_pomeriggio):0;
					break;
				case 3:
					mediaper.sera=media;
					numrisacc.sera = numper[i];
					sdper.sera=media >0 ?_getSDPeriodo(c,"sera",mediaper.sera):0;
					break;
				case 4:
					mediaper.notte=media;
					numrisacc.notte = numper[i];
					sdper.notte=media >0 ?_getSDPeriodo(c,"notte",mediaper.notte):0;
					break;
				case 5:
					mediaper.digiuno=media;
					numrisacc.digiuno = numper[i];
					sdper.digiuno=media >0 ?_getSDPeriodo(c,"digiuno",mediaper.digiuno):0;
					break;
				case 6:
					mediaper.custom7=media;
					numrisacc.custom7 = numper[i];
					sdper.custom7=media >0 ?_getSDPeriodo(c,"periodocustoms1",mediaper.custom7):0;
					break;
				case 7:
					mediaper.custom8=media;
					numrisacc.custom8 = numper[i];
					sdper.custom8=media >0 ?_getSDPeriodo(c,"periodocustoms2",mediaper.custom8):0;
					break;
				case 8:
					mediaper.custom9=media;
					numrisacc.custom9 = numper[i];
					sdper.custom9=media >0 ?_getSDPeriodo(c,"periodocustoms3",mediaper.custom9):0;
					break;
				case 9:
					mediaper.custom10=media;
					numrisacc.custom10 = numper[i];
					sdper.custom10=media >0 ?_getSDPeriodo(c,"periodocustoms4",mediaper.custom10):0;
					break;
			}
		}

		// The same three objects are filled case by case above. Slots for periods beyond MAXPERI
		// keep whatever StatPeriodo starts with.
		spa[0] = sdper;
		spa[1]=mediaper;
		spa[2]=numrisacc;

		// The count also goes through df, so it shows as 12 or 12.0 depending on the unit.
		txtRis.setText(df.format(n));
		txtMedia.setText(df.format(mediagenerale));

		txtDev.setText(df.format(devst));
		// The cursor is closed only here, after every _getSDPeriodo call that reuses it.
		c.close();
		db.close();
		dh.close();
		// A new adapter replaces the previous one on every refresh.
		adapter = new StatisticheListAdapter(getActivity().getApplicationContext(), R.layout.list_item_stat, spa);
		setListAdapter(adapter);



	}
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	@Override
	public void onResume(){
		// Headers are applied again before recomputing, so changed label preferences appear when
		// the fragment resumes.
		settaPeri();
		super.onResume();
		_refreshData();
	}
	// Standard deviation of the given period's results in the cursor from the given mean
	private double _getSDPeriodo(Cursor c, String periodo,double media) {
		double err=0;
		double tota=0;
		int n=0;
		// Rewinding is needed because the caller's earlier loops leave the cursor past the last
		// row.
		c.moveToPosition(-1);
		while (c.moveToNext()) {
			// The period is worked out as in _refreshData, so only that period's results count.
			if (!periodo.equals(Utility.getperiodforDiario(c.getLong(c.getColumnIndex("ora")),c.getLong(c.getColumnIndex("data")),preferences,getActivity()))) continue;
			double valore = Double.parseDouble(c.getString(c.getColumnIndex("risultato")));

			// For example, a mean of 110 with readings 100 and 120 gives squares 100 + 100, and
			// the division below by n = 2 gives deviation 10.
			tota=  tota + ((valore  - media)*(valore-media));
			n++;
		}
		// Divides by the number of matching readings, the same population formula used for the
		// overall deviation.
		err = Math.sqrt(tota/n);
		return err;
	}
	/**
	 * Copies the picked date into from or to according to DIALOG_TYPE, updates that field's text
	 * and recomputes. The order of the bounds is not checked, so a from date after the to date
	 * returns no rows.
	 */
	private void updateDisplay(Calendar date) {
		switch (DIALOG_TYPE) {
			case FROM_DIALOG:
				da_data.setText(sdf.format(date.getTime()));
				from.setTime(date.getTime());
				break;
			case TO_DIALOG:
				a_data.setText(sdf.format(date.getTime()));
				to.setTime(date.getTime());
				break;
			default:
				break;
		}
		_refreshData();
	}
	/**
	 * Starts from the current moment and replaces only the year, month and day. The time of day no
	 * longer matters once _refreshData widens the range to whole days.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			Calendar d = Calendar.getInstance();
			d.set(Calendar.YEAR, year);
			// monthOfYear is zero-based, as Calendar.MONTH expects, so it is passed straight
			// through.
			d.set(Calendar.MONTH, monthOfYear);
			d.set(Calendar.DATE, dayOfMonth);
			updateDisplay(d);
		}
	};
}
